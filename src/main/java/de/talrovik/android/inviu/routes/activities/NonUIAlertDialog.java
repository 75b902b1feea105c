/*
 * Shows a full-screen, non-cancelable dialog for a message sent through an Intent, then finishes
 * when the user presses one of its buttons. onCreate reads the title, message and DialogType
 * extras and hands them to showDialog. showDialog picks a layout and the button actions for that
 * type. ROUTEPATH and BLACKBOXROUTEDATA publish the running instance in the static currentActivity
 * field, and onDestroy clears that field and dismisses the dialog.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.preferenceactivities.Trackables;

/**
 * Displays a dialog from a non activity context
 */
public class NonUIAlertDialog extends Activity
{

  /**
   * Set only for ROUTEPATH and BLACKBOXROUTEDATA, and reset to null in onDestroy, so it is null
   * whenever no such instance is alive.
   */
  public static Activity currentActivity;

  /**
   * Kept as a field so onDestroy can dismiss the dialog this activity opened.
   */
  Dialog dialog;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // getExtras() is read with no null check here, outside showDialog's try block, so the starting
    // Intent must carry extras.
    String title = getIntent().getExtras().getString("title");
    String message = getIntent().getExtras().getString("message");
    // The type must be put into the Intent as a DialogType value (enums are Serializable). If it
    // is absent, the switch in showDialog throws, the catch block absorbs the exception and no
    // dialog appears.
    DialogType type = (DialogType) getIntent().getExtras().get("type");

    // On any exception inside showDialog the dialog is never shown, but the activity stays open.
    showDialog(title, message, type);
  }

  public enum DialogType
  {
    BLACKBOXDIALOG,
    STATUSDIALOG,
    ROUTEPATH,
    BLACKBOXROUTEDATA,
    WARNINGDIALOG
  }

  /**
   * Shows a alert dialog
   *
   * @param title the dialog title
   * @param message the dialog message
   * @param dialogType the kind of dialog to show
   */
  public void showDialog(String title, String message, final DialogType dialogType)
  {
    try
    {
      //Applies all necessary language or theme settings
      AppMain.setConfiguration(this, null);

      // The translucent theme lets the screen underneath show through. Because the dialog cannot
      // be cancelled, only its buttons finish the activity.
      dialog = new Dialog(NonUIAlertDialog.this, android.R.style.Theme_Translucent_NoTitleBar);
      dialog.setCancelable(false);

      // The title parameter is used only by BLACKBOXDIALOG. Every other type takes its heading
      // from the "info_dialog_header" locale string.
      switch (dialogType)
      {
        case BLACKBOXDIALOG:
          // Html.fromHtml is applied to the message only here and in STATUSDIALOG. The other types
          // set the message as plain text, so any markup in it would appear literally.
          dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);
          ((LinearLayout) dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
          ((TextView) dialog.findViewById(R.id.txtTitle)).setText(title);
          ((TextView) dialog.findViewById(R.id.txtMessage)).setText(Html.fromHtml(message));

          Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
          btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
          btnNo.setText(AppMain.getLocaleManager().getString("warning_nonui_dialog_button_cancel"));
          btnNo.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              // Declining clears the stored blackbox data before closing.
              Trackables.clearBlackboxData();
              NonUIAlertDialog.this.finish();
            }
          });

          Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
          btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
          btnYes.setText(AppMain.getLocaleManager().getString("warning_nonui_dialog_button_set"));
          btnYes.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              // Accepting opens Trackables with "showblackboxcredentials" set to true and then
              // closes this activity. The new activity is started before finish().
              Intent intent = new Intent(NonUIAlertDialog.this, Trackables.class);
              intent.putExtra("showblackboxcredentials", true);
              startActivity(intent);
              NonUIAlertDialog.this.finish();
            }
          });
          break;

        case STATUSDIALOG:
          dialog.setContentView(R.layout.dialogex_dialog);
          ((LinearLayout) dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
          ((TextView) dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("info_dialog_header"));
          // The status notification joins its lines with <br/> tags.
          ((TextView) dialog.findViewById(R.id.txtMessage)).setText(Html.fromHtml(message));

          Button button = (Button) dialog.findViewById(R.id.button);
          button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
          button.setText(AppMain.getLocaleManager().getString("warning_nonui_dialog_button_cancel"));
          button.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              NonUIAlertDialog.this.finish();
            }
          });
          break;

        case ROUTEPATH:
          // Density converts dp to pixels. For example, 60 dp at density 2.0 becomes (int)(60 *
          // 2.0) = 120 px.
          final float scale = getResources().getDisplayMetrics().density;

          currentActivity = this;

          dialog.setContentView(R.layout.dialogex_cross_dialog);
          ((LinearLayout) dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
          ((ImageView) dialog.findViewById(R.id.ivExit)).setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_exit_cross"));

          LinearLayout crossButton = (LinearLayout) dialog.findViewById(R.id.btnClose);
          // The close cross gets a fixed 60 dp square, overriding whatever size the layout
          // declares.
          crossButton.getLayoutParams().width = (int) (60 * scale);
          crossButton.getLayoutParams().height = (int) (60 * scale);
          crossButton.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              NonUIAlertDialog.this.finish();
            }
          });
          ((TextView) dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("info_dialog_header"));
          ((TextView) dialog.findViewById(R.id.txtMessage)).setText(message);

          button = (Button) dialog.findViewById(R.id.button);
          button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
          button.setText(AppMain.getLocaleManager().getString("warning_nonui_dialog_button_cancel"));
          button.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              // Cancelling the route clears the shared map items and raises
              // MapHelper.routeCancelRequested before finishing. Whatever reads that flag sees it
              // only after this click.
              AppMain.mapItems.clear();

              MapHelper.routeCancelRequested = true;
              NonUIAlertDialog.this.finish();
            }
          });
          break;

        case BLACKBOXROUTEDATA:
          currentActivity = this;

          dialog.setContentView(R.layout.dialogex_dialog);
          ((LinearLayout) dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
          ((TextView) dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("info_dialog_header"));
          ((TextView) dialog.findViewById(R.id.txtMessage)).setText(message);

          button = (Button) dialog.findViewById(R.id.button);
          button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
          button.setText(AppMain.getLocaleManager().getString("warning_nonui_dialog_button_cancel"));
          button.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              NonUIAlertDialog.this.finish();
            }
          });
          break;

        case WARNINGDIALOG:
          dialog.setContentView(R.layout.dialogex_dialog);
          ((LinearLayout) dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("editroute_border"));
          ((TextView) dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString("info_dialog_header"));
          ((TextView) dialog.findViewById(R.id.txtMessage)).setText(message);

          button = (Button) dialog.findViewById(R.id.button);
          button.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
          button.setText(AppMain.getLocaleManager().getString("warning_nonui_dialog_button_close"));
          button.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              NonUIAlertDialog.this.finish();
            }
          });
          break;

        default:
          break;
      }

      // Every case above sets a layout, but the default branch does not, so show() would display
      // an empty dialog for any type it reaches.
      dialog.show();

    } catch (Exception e)
    {
    }
  }

  @Override
  protected void onDestroy()
  {
    // Cleared before the dialog is dismissed, so no other code can reach this instance once
    // destruction has begun.
    currentActivity = null;
    if (dialog != null)
    {
      try
      {
        dialog.dismiss();
      } catch (Exception e)
      {
      } // The dialog may already be detached from the window; failures on dismiss are ignored.

      dialog = null;
    }

    super.onDestroy();
  }

}
