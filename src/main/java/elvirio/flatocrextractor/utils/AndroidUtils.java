/*
 * Builds Snackbars that cannot be swiped away and turns OCR field maps into JSON text.
 * toOcrJsonResponse first blanks a static template map keyed by the Field enum names, then
 * overlays the caller's entries. The JSON therefore carries every Field key, empty where the
 * caller gave no value, plus any extra keys the caller passed. The template is one shared static
 * map that is changed on each call, with no locking.
 */
package elvirio.flatocrextractor.utils;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.collection.ArrayMap;

import elvirio.flatocrextractor.enums.Field;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidUtils {

    /**
     * Template of output keys; the key set stays fixed while the values are overwritten on every
     * toOcrJsonResponse call.
     */
    private static final Map<String, String> sFields = new ArrayMap<>();

    static {
        sFields.put(Field.NAME.name(), "");
        sFields.put(Field.LASTNAME.name(), "");
        sFields.put(Field.SURNAME.name(), "");
        sFields.put(Field.ADDRESS.name(), "");
        sFields.put(Field.CURP.name(), "");
        sFields.put(Field.STATE.name(), "");
        sFields.put(Field.LOCATION.name(), "");
        sFields.put(Field.MUNICIPALITY.name(), "");
        sFields.put(Field.ELECTOR_KEY.name(), "");
        sFields.put(Field.REGISTRY_YEAR.name(), "");
        sFields.put(Field.EMISION.name(), "");
        sFields.put(Field.VALIDITY.name(), "");
        sFields.put(Field.SECTION.name(), "");
        sFields.put(Field.BIRTH_DATE.name(), "");
        sFields.put(Field.SEX.name(), "");
        sFields.put(Field.OCR.name(), "");
        sFields.put(Field.FEDERATIVE_BIRTH_ENTITY.name(), "");
        sFields.put(Field.CREDENTIAL_IMAGE_PATH.name(), "");
    }

    public static Snackbar createNoDismisableSnackbar(@NonNull final View pView, @NonNull final CharSequence pText, final int pDuration) {

        // The Behavior below only stops swipe dismissal; the given duration still makes the bar
        // disappear, unless it is an indefinite length.
        final Snackbar snackbar = Snackbar.make(pView, pText, pDuration);
        snackbar.setBehavior(new BaseTransientBottomBar.Behavior() {
            @Override
            public boolean canSwipeDismissView(View child) {
                return false;
            }
        });

        return snackbar;
    }

    public static Snackbar createNoDismisableSnackbar(@NonNull final View view, @StringRes final int resId, final int pDuration) {
        // The string resource is resolved through the view's own Resources.
        return createNoDismisableSnackbar(view, view.getResources().getText(resId), pDuration);
    }

    public static String toOcrJsonResponse(Map<String, String> data) {

        if (data == null) {
            return "{}";
        }

        // Blanking first keeps values from an earlier call from leaking into this result. For
        // example, {NAME: "ANA"} gives NAME "ANA" and "" for every other Field key.
        recycleMap();
        sFields.putAll(data);

        final JSONObject jsonObject = new JSONObject();

        final Set<Map.Entry<String, String>> entrySet = sFields.entrySet();

        for (Map.Entry<String, String> entry : entrySet) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
                // One failing put gives "{}" instead of partial JSON.
                return "{}";
            }
        }

        return jsonObject.toString();
    }

    private static void recycleMap() {
        final Set<Map.Entry<String, String>> entrySet = sFields.entrySet();

        for (Map.Entry<String, String> entry : entrySet) {
            // The value is changed in place through the entry, so the keys and their order stay as
            // they are.
            entry.setValue("");
        }
    }
}
