/*
 * Builds the About dialog from an inflated layout. The layout's text view gets HTML-formatted
 * credits, and its badge image is shown or hidden by the default locale's country. Tapping the
 * badge opens a web page through an ACTION_VIEW intent. The view is wrapped in a framework
 * AlertDialog titled with the app name and version.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallevel.pillreminder.R;

import java.util.Locale;

import app.util.AppUtil;
import ui.fragments.DismissibleDialog;

public class AboutDialogFragment extends DismissibleDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // The parent is null because the view has no container yet; AlertDialog.Builder.setView
        // attaches it later.
        View view = layoutInflater.inflate(R.layout.dialog_fragment_about, null);

        // The tags matter because Html.fromHtml turns them into a styled Spanned: <br /> becomes a
        // line break and <b> becomes bold.
        String message = "";
        message += "Design<br />";
        message += "Programming<br />";
        message += "<b>Jamie Doe</b><br />";
        message += "<br />";
        message += "Testing<br />";
        message += "Quality Assurance<br />";
        message += "<b>Robin Roe</b>";

        TextView messageTextView = (TextView)view.findViewById(R.id.aboutTextView);
        messageTextView.setText(Html.fromHtml(message));

        // The health app quality badge is only shown in Spain
        ((ImageView)view.findViewById(R.id.appSaludableImageView)).setVisibility(
                "ES".equals(Locale.getDefault().getCountry())? View.VISIBLE : View.GONE);

        ((ImageView)view.findViewById(R.id.appSaludableImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The system chooses which app handles this ACTION_VIEW on an http URI, usually a
                // browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.calidadappsalud.com/distintivo/info?app=LadyPillReminder")));
            }
        });

        dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    // The empty body is enough, since AlertDialog closes itself after any button
                    // click.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getString(com.huawei.hms.ads.fat.R.string.app_name)+" v"+ AppUtil.getVersionName(getActivity()))
                .create();

        // Back presses and taps outside the dialog also close it.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

}
