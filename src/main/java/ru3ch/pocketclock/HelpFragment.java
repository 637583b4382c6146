package ru3ch.pocketclock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Static help screen inflated from a layout.
 */
public class HelpFragment extends android.support.v4.app.Fragment {
   /**
    * Page number passed to the menu listener; the pager adapter sets it when it builds this page.
    */
   public static int helpPage = 0;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      return inflater.inflate(R.layout.help, container, false);
   }

}
