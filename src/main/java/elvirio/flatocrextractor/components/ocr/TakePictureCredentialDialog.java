/*
 * Shows a non-cancelable alert with a title, a message and one accept button. The accept click is
 * forwarded to the parent fragment through TakePictureCredentialListener.
 */
package elvirio.flatocrextractor.components.ocr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import elvirio.flatocrextractor.R;

public class TakePictureCredentialDialog extends DialogFragment {

    private TakePictureCredentialListener listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps do not dismiss it, so the accept button is the only way to
        // close it.
        this.setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The parent fragment must implement the listener. Otherwise the cast throws, and with no
        // parent fragment the listener is null when accept is clicked.
        listener = (TakePictureCredentialListener) getParentFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.advice_title_photo_dialog)
                .setMessage(R.string.message_photo_dialog)
                .setPositiveButton(R.string.accept, (dialog, id) -> listener.onDialogPositiveClick());
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface TakePictureCredentialListener {
        void onDialogPositiveClick();
        void onDialogNegativeClick();
    }

}
