/*
 * Shows the About page: it inflates the about layout, wires every link button to one shared click
 * listener, and fills in the installed version name. The listener maps the tapped view id to a URL
 * string resource and starts an activity for it, so all link handling lives in one switch. The
 * version lookup runs each time the view is created. If the lookup fails, the text view keeps its
 * layout text. aboutPage is static, so the main screen's menu can read the page index without
 * holding this fragment.
 */
package ru3ch.pocketclock;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutFragment extends android.support.v4.app.Fragment {
   /**
    * All five link buttons share this one listener. The logo button falls through to the same URL
    * as the first link button below it.
    */
   private View.OnClickListener linkClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // Stays null for any id missing from the switch, and the null check below turns that tap
         // into a no-op.
         Intent intent = null;
         switch (view.getId()) {
            case R.id.about_button_r3iLogo:
            case R.id.about_button_facebook:
               intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_facebook_url)));
               break;
            case R.id.about_button_googlePlus:
               intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_googlePlus_url)));
               break;
            case R.id.about_button_googlePlay:
               intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_googlePlay_url)));
               break;
            case R.id.about_button_mail:
               // The mail entry uses ACTION_SENDTO, so the URL goes to an app that sends to that
               // address rather than to a viewer. As the last case it needs no break.
               intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(getString(R.string.about_mail_url)));
         }
         if (intent != null) {
            // With no app to handle the link, nothing is opened.
            try {
               startActivity(intent);
            } catch (ActivityNotFoundException ex) {}
         }
      }
   };

   private void populateVersion(View rootView) {
      TextView versionTextView = rootView.findViewById(R.id.app_version);
      // Any failure, such as the package not being found, is swallowed and leaves the layout's
      // default text in place.
      try {
         // getActivity() is called from onCreateView, while the fragment is attached. The version
         // is read from this app's own package entry with no flags.
         Context appContext = getActivity().getApplicationContext();
         PackageInfo pinfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
         versionTextView.setText(pinfo.versionName);
      } catch(Exception ex) {}

   }

   /**
    * Page number reported to the menu listener when About is chosen; the pager adapter sets it
    * when it builds this page.
    */
   public static int aboutPage = 0;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      View rootView = inflater.inflate(R.layout.about, container, false);

      // Each id wired here must also appear in the listener's switch, or a tap on it is ignored.
      rootView.findViewById(R.id.about_button_r3iLogo).setOnClickListener(linkClickListener);
      rootView.findViewById(R.id.about_button_facebook).setOnClickListener(linkClickListener);
      rootView.findViewById(R.id.about_button_mail).setOnClickListener(linkClickListener);
      rootView.findViewById(R.id.about_button_googlePlus).setOnClickListener(linkClickListener);
      rootView.findViewById(R.id.about_button_googlePlay).setOnClickListener(linkClickListener);
      // Runs after inflation because it looks up the version view inside rootView.
      populateVersion(rootView);

      return rootView;
   }
}
