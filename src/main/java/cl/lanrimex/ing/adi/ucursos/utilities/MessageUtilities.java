package cl.lanrimex.ing.adi.ucursos.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.interfaces.ActivityRunningInterface;
import cl.lanrimex.ing.adi.ucursos.models.Feed;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UcursosApiJsonCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MessageUtilities {

    /**
     * Shows an Toast message with the given short message
     *
     * @param context   Context
     * @param textResId short message
     */
    public static void Toast(final Context context, final int textResId) {
        if (context == null) return;

        final String text = context.getResources().getString(textResId);
        MessageUtilities.Toast(context, text);
    }

    /**
     * Shows an Toast message with the given short message
     *
     * @param context Context
     * @param text    short message
     */
    public static void Toast(final Context context, final String text) {
        if (context == null) return;

        // Toasts must be created on a thread with a looper; off the main thread the call is
        // reposted to the main looper instead of failing.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    makeToast(context, text);
                }
            });
        } else {
            makeToast(context, text);
        }
    }

    /**
     * Shows at the bottom, lifted 50 pixels, for the short duration; must run on the main thread.
     */
    private static void makeToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 50);
        toast.show();
    }

    /**
     * Shows an error dialog with buttons to unsubscribe channel or close
     *
     * @param activityRunning activity running interface (objects can be used only in main/UI thread)
     * @param channel         can_id (channel's id)
     * @param source          not_id (messages source)
     * @param messageTypeName enu_descripcion (message type name)
     */
    public static void showChannelDeactivateDialog(final ActivityRunningInterface activityRunning,
                                                   final String channel,
                                                   String source,
                                                   String messageTypeName) {

        // Returns without a dialog or request when no activity is attached.
        if (activityRunning.getActivity() == null) return;

        // The activity itself is cast to ActivityRunningInterface here, so the activity class must
        // implement it or this throws ClassCastException.
        showDialog(
                (ActivityRunningInterface) activityRunning.getActivity(),
                "U-Cursos",
                String.format(activityRunning.getActivity().getString(R.string.feed_unscribe_channel), messageTypeName, source),
                activityRunning.getActivity().getString(R.string.feed_unscribe_channel_accept),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> body = new HashMap<>();

                        body.put("can_id", channel);
                        // The not_id sent is always "PUSH"; the source parameter is only used in
                        // the dialog text.
                        body.put("not_id", "PUSH");
                        // An estado of "0" asks the server to turn the subscription off for this
                        // channel.
                        body.put("estado", "0");
                        UcursosApi api = UcursosApi.getInstance(activityRunning.getActivity());
                        api.makePostRequest("/usuario/_/mis_canales/suscribir", body)
                                .asyncExecute(new UcursosApiJsonCallback(activityRunning.getActivity()) {
                                    @Override
                                    public void onUcursosApiSuccess(Object response) {

                                        // Assumes the callback hands a JSONObject; any other
                                        // response type throws ClassCastException here.
                                        JSONObject responseJson = (JSONObject) response;
                                        // Local feeds for the channel are deleted only when the
                                        // server reports status "1"; any other status leaves them
                                        // and shows nothing.
                                        if (responseJson.optString("status").equals("1")) {
                                            Feed.deleteByChannels(activityRunning.getActivity(), new String[]{channel});
                                        }
                                    }

                                    @Override
                                    public void onUcursosApiError(UcursosError error) {
                                        MessageUtilities.Toast(activityRunning.getActivity(), R.string.feed_unscribe_channel_error);
                                    }
                                });
                    }
                }
        );
    }

    /**
     * Shows an error dialog with buttons to access the given URL or close
     *
     * @param activityRunning activity running interface (objects can be used only in main/UI thread)
     * @param btnText         accept button text
     * @param body            body to be shown in the dialog
     * @param url             website url
     */
    public static void showDialogForUrl(final ActivityRunningInterface activityRunning, String btnText,
                                        String body, final String url) {

        // Every dialog path repeats this guard, because showing a dialog on a finished or
        // finishing activity throws a window leak or bad token error.
        if (!activityRunning.isActivityRunning() || activityRunning.getActivity() == null || activityRunning.getActivity().isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activityRunning.getActivity());

        builder.setMessage(body).setTitle("U-Cursos").setPositiveButton(btnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The URL is passed to Uri.parse unchecked; if no app handles it, startActivity
                // throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activityRunning.getActivity().startActivity(intent);
            }
        }).setNegativeButton(R.string.close, null);

        showDialog(activityRunning, builder);
    }

    /**
     * Shows the given dialog
     *
     * @param activityRunning activity running interface (objects can be used only in main/UI thread)
     * @param title           dialog title
     * @param body            dialog body
     * @param positiveBtnText positive button text
     * @param listener        positive button click listener implementation
     */
    public static void showDialog(ActivityRunningInterface activityRunning, String title, String body,
                                  String positiveBtnText,
                                  DialogInterface.OnClickListener listener) {
        // Casts the interface to Activity to read the default negative label, so the
        // implementation must be an Activity.
        showDialog(activityRunning, title, body,
                positiveBtnText, listener, ((Activity) activityRunning).getString(R.string.default_negative_button), null);
    }

    /**
     * Shows the given dialog
     *
     * @param activityRunning  activity running interface (objects can be used only in main/UI thread)
     * @param title            dialog title
     * @param body             dialog body
     * @param positiveBtnText  positive button text
     * @param listener         positive button click listener implementation
     * @param negativeBtnText  negative button text, or null for no negative button
     * @param negativeListener negative button click listener implementation
     */
    public static void showDialog(ActivityRunningInterface activityRunning, String title, String body,
                                  String positiveBtnText,
                                  DialogInterface.OnClickListener listener,
                                  String negativeBtnText,
                                  DialogInterface.OnClickListener negativeListener) {

        if (!activityRunning.isActivityRunning() || activityRunning.getActivity() == null || activityRunning.getActivity().isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activityRunning.getActivity());

        builder.setMessage(body).setTitle(title).setPositiveButton(positiveBtnText, listener);

        // A null negative text leaves the dialog with only a positive button.
        if (negativeBtnText != null) {
            builder.setNegativeButton(negativeBtnText, negativeListener);
        }

        showDialog(activityRunning, builder);
    }

    /**
     * Shows an error dialog with a close button
     *
     * @param activityRunning activity running interface (objects can be used only in main/UI thread)
     * @param strResource     message
     */
    public static void showDialog(ActivityRunningInterface activityRunning, int strResource) {

        if (!activityRunning.isActivityRunning() || activityRunning.getActivity() == null || activityRunning.getActivity().isFinishing())
            return;

        // The resource is resolved only after the guard, so nothing is read from a finishing
        // activity.
        showDialog(activityRunning, "U-Cursos", activityRunning.getActivity().getResources().getString(strResource));
    }

    /**
     * Shows an error dialog with a close button
     *
     * @param activityRunning activity running interface (objects can be used only in main/UI thread)
     * @param message         message
     */
    public static void showDialog(ActivityRunningInterface activityRunning, String message) {

        if (!activityRunning.isActivityRunning() || activityRunning.getActivity() == null || activityRunning.getActivity().isFinishing())
            return;

        showDialog(activityRunning, "U-Cursos", message);
    }

    /**
     * Shows an error dialog with a close button
     *
     * @param activityRunning activity running interface (objects can be used only in main/UI thread)
     * @param title           dialog title
     * @param message         message
     */
    public static void showDialog(ActivityRunningInterface activityRunning, String title, String message) {
        // Only the null check is made here; the full running and finishing check is done later in
        // the builder overload.
        if (activityRunning.getActivity() == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activityRunning.getActivity());
        // The single button is registered as negative with a null listener, so tapping it only
        // dismisses.
        builder.setMessage(message).setTitle(title).setNegativeButton(R.string.accept, null);

        showDialog(activityRunning, builder);
    }

    /**
     * Shows an dialog
     *
     * @param activityRunning activity running interface (objects can be used only in main/UI thread)
     * @param builder         dialog builder
     */
    public static void showDialog(ActivityRunningInterface activityRunning, AlertDialog.Builder builder) {
        // Final gate for all dialog overloads; the dialog is handed to putDialog before show so
        // the owner can track it.
        if (!activityRunning.isActivityRunning() || activityRunning.getActivity() == null || activityRunning.getActivity().isFinishing())
            return;
        AlertDialog dialog = builder.create();
        activityRunning.putDialog(dialog);
        dialog.show();
    }

}
