/*
 * A DialogFragment that shows an AlertDialog with a message, a title and two buttons. Callers call
 * one of the initialise overloads and then show. onAttach takes the host activity as the listener,
 * and each button click passes the whois tag to it so the host can tell which dialog was answered.
 * onSaveInstanceState and onCreateDialog carry the text, the tag and the button labels across
 * recreation.
 */
package net.garlano.spiralparkourmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class PopWindowFragment extends DialogFragment {
    /**
     * Default button label resources; only the five-argument initialise replaces them.
     */
    private int idOk     = R.string.ok;
    private int idCancel = R.string.cancel;
    private String message;
    private String title;
    /**
     * Handed back with each click; the two-argument initialise sets it to undefined.
     */
    private String whois;
    /**
     * Set after the listener call, true for the positive button and false for the negative;
     * getResult reads it.
     */
    private boolean result;

    /**
     * Assigned in onAttach, so it is set before the dialog can be clicked.
     */
    PopWindowDialogListener mListener;

    public interface PopWindowDialogListener {
        public void onDialogPositiveClick(android.app.DialogFragment dialog, String whois);
        public void onDialogNegativeClick(android.app.DialogFragment dialog, String whois);
    }

    /**
     * Initialisation of AlertDialogFragment
     */
    void PopWindowFragment() {
        this.result = false;
    }

    /**
     * Keeps the default OK and Cancel labels.
     */
    public void initialise(
        String message,
        String title
    ) {
        this.whois = "undefined";
        this.title = title;
        this.message = message;
    }

    /**
     * Initialisation of AlertDialogFragment
     */
    public void initialise(
            String message,
            String title,
            String whois
    ) {
        this.whois = whois;
        this.title = title;
        this.message = message;
    }

    /**
     * Initialisation of AlertDialogFragment
     */
    public void initialise(
            String message,
            String title,
            String whois,
            int idOk,
            int idCancel
    ) {
        this.whois = whois;
        this.title = title;
        this.message = message;
        this.idOk = idOk;
        this.idCancel = idCancel;
    }

    /**
     * Construct dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        // After a rotation the system recreates this fragment empty, so what initialise set comes back
        // from the state saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.message = savedInstanceState.getString("message");
            this.title = savedInstanceState.getString("title");
            this.whois = savedInstanceState.getString("whois");
            this.idOk = savedInstanceState.getInt("idOk");
            this.idCancel = savedInstanceState.getInt("idCancel");
        }

        // getActivity supplies the context, so this needs the fragment to be attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setMessage(this.message)
                .setTitle(this.title)
                .setPositiveButton(idOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Accept
                        PopWindowFragment.this.mListener.onDialogPositiveClick(PopWindowFragment.this, whois);
                        // The result is recorded only after the host has handled the click.
                        setResult(true);
                    }
                });
        builder.setNegativeButton(idCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Decline
                PopWindowFragment.this.mListener.onDialogNegativeClick(PopWindowFragment.this, whois);
                setResult(false);
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves everything initialise set, so that onCreateDialog can rebuild the same dialog when
        // the fragment is recreated empty.
        outState.putString("message", this.message);
        outState.putString("title", this.title);
        outState.putString("whois", this.whois);
        outState.putInt("idOk", this.idOk);
        outState.putInt("idCancel", this.idCancel);
    }

    public void setResult(boolean result){
        this.result = result;
    }
    public boolean getResult()
    {
        return this.result;
    }

    /**
     * A host that does not implement PopWindowDialogListener fails right here with a
     * ClassCastException that names the activity, rather than later on a button click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the PopWindowDialogListener so we can send events to the host
            mListener = (PopWindowDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement PopWindowDialogListener");
        }
    }
}
