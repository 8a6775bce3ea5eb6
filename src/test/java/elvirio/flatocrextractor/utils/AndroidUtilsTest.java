/*
 * Tests two AndroidUtils helpers: the JSON response built from a field map, and the snackbar that
 * cannot be swiped away.
 */
package elvirio.flatocrextractor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;

import elvirio.flatocrextractor.enums.Field;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

    @Test
    public void jsonResponseHoldsEveryFieldAndOnlyThisCallsValues() throws Exception {
        // A null map gives an empty JSON object rather than an error.
        assertEquals("{}", AndroidUtils.toOcrJsonResponse(null));

        Map<String, String> credential = new ArrayMap<>();
        credential.put(Field.CURP.name(), "PELJ800101HQRRPN09");
        // The result of this first call is ignored; the CURP it set must not show up in the next
        // response, so values cannot carry over between calls.
        AndroidUtils.toOcrJsonResponse(credential);

        Map<String, String> voucher = new ArrayMap<>();
        voucher.put(Field.ADDRESS.name(), "AV JUAREZ 120");
        // The second response must hold every Field. ADDRESS carries its value; the others except
        // DOCUMENT_TYPE are empty strings. DOCUMENT_TYPE's value is not pinned by this test.
        JSONObject json = new JSONObject(AndroidUtils.toOcrJsonResponse(voucher));

        assertEquals("AV JUAREZ 120", json.getString(Field.ADDRESS.name()));
        for (Field field : Field.values()) {
            if (field != Field.DOCUMENT_TYPE && field != Field.ADDRESS) {
                // The field name is the assertion message, so a failure says which field was
                // wrong.
                assertEquals(field.name(), "", json.getString(field.name()));
            }
        }
    }

    @Test
    public void noDismissableSnackbarCannotBeSwipedAway() {
        // A plain activity only supplies the content view the snackbar attaches to.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);

        Snackbar snackbar = AndroidUtils.createNoDismisableSnackbar(content, "Continuar", Snackbar.LENGTH_INDEFINITE);

        // The snackbar's swipe behavior must refuse to dismiss the snackbar's own view.
        assertFalse(snackbar.getBehavior().canSwipeDismissView(snackbar.getView()));
    }
}
