package de.renrator;

public class LibraryVersion
    {
        /**
         * Shows the library version used.
         */
        public static String getVersionNumber()
          {
            // Fixed literal, so it changes only when this line is edited.
            return "6.11";
          }

    } // END OF CLASS LibraryVersion
