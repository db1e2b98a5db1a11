/*
 * Shows a message's attachments in a cancellable alert dialog and sends taps back to the fragment
 * that opened it. create packs the serialized attachments and the parent fragment's id into the
 * arguments. onCreate unpacks them, finds the parent through the parent fragment manager and
 * builds the adapter. onCreateDialog then uses that adapter for the list. Build the dialog with
 * create so that onCreate finds its arguments.
 */
package lv.inbox.mailapp.activity.message.attachment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.message.MessageFragment;
import lv.inbox.mailapp.rest.model.Attachment;

public class AttachmentListDialogFragment extends DialogFragment {
    private static final String ARG_ATTACHMENTS = "attachments";
    private static final String ARG_PARENT_FRAGMENT_ID = "parent_frag_id";
    private final String TAG = AttachmentListDialogFragment.class.getName();
    private AttachmentListAdapter attachmentListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        Attachment[] attachments = Attachment.unserialize(args.getParcelableArray(ARG_ATTACHMENTS));
        int parentFragmentId = args.getInt(ARG_PARENT_FRAGMENT_ID);
        FragmentManager fragmentManager = getParentFragmentManager();
        Fragment parentFragment = fragmentManager.findFragmentById(parentFragmentId);

        this.attachmentListAdapter = new AttachmentListAdapter(
                this.getActivity(),
                R.layout.message_view_attachment_item,
                (attachment, context) -> {
                    if (parentFragment instanceof MessageFragment) {
                        MessageFragment messageFragment = (MessageFragment) parentFragment;
                        messageFragment.onAttachAction(attachment, context);
                    }
                }
        );

        this.attachmentListAdapter.addAll(attachments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.attachments);
        builder.setCancelable(true);
        if (this.attachmentListAdapter != null) {
            // Rows install their own click listeners in the adapter, so the dialog's item callback
            // is left empty. The null check skips the list if onCreate has not built an adapter.
            builder.setAdapter(attachmentListAdapter , (dialog, which)->{});
        }
        return builder.create();
    }

    /**
     * The attachments are converted to a parcelable array so they can go in the Bundle. The parent
     * id must be one that getParentFragmentManager can resolve when the dialog is created.
     */
    public static AttachmentListDialogFragment create(Attachment[] attachments, int parentFragmentId) {
        AttachmentListDialogFragment dialog = new AttachmentListDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArray(ARG_ATTACHMENTS, Attachment.serialize(attachments));
        args.putInt(ARG_PARENT_FRAGMENT_ID, parentFragmentId);
        dialog.setArguments(args);
        return dialog;
    }
}
