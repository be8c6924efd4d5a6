/*
 * Orders TwoRowText entries for a file list. Entries whose isEnabled is true sort before the
 * others, and ".." comes first among them. The rest follow the mode set by setSortOrder, and name
 * comparisons use a collator for the default locale, which stays null if creating it failed.
 */
package com.android.tcplugins.FileSystem;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/** Used to sort a list of TwoRowText elements */
public class FileSortComparator implements Comparator
{
    private int sortMode=0;
    private boolean reverseOrder=false, directoriesFirst=false;
    Collator collator=null;

    public FileSortComparator()
        {
            try {
              collator = Collator.getInstance(Locale.getDefault());
            }
            catch (Throwable t) {collator=null;};
        }

    /**
     * Two enabled entries compare by name unless directoriesFirst is set and the mode is not 1.
     * Reversal happens only after the switch, so name-sorted enabled entries are never reversed.
     * For example, with mode 2, reversed and directoriesFirst false, enabled entries run A to Z
     * while the others run by descending size.
     */
    public int compareEntries(TwoRowText entry1, TwoRowText entry2)
        {
             boolean dir1=entry1.isEnabled();
             boolean dir2=entry2.isEnabled();
             if (dir1!=dir2)
             if (dir1) return -1;
             else return 1;

             if (dir1) 
             {
                 if (entry1.getName().equals("..")) return -1;
                 if (entry2.getName().equals("..")) return 1;

                 if (!directoriesFirst || sortMode==1) return entry1.compareByNameCollated(entry2, collator);
             }

             int result=0;

             switch (sortMode)
             {
                 // An unknown mode falls to default, which shares the name comparison with case 0.
                 default:
                 case 0: result=entry1.compareByNameCollated(entry2, collator); break;
                 case 1: result=entry1.compareByExtension(entry2,collator); break;
                 case 2: result=entry1.compareBySize(entry2); break;
                 case 3: result=entry1.compareByDate(entry2); break;
             }

             if (reverseOrder) result=-result;
             return result;
        }

        /**
         * sortIndex 0 is name, 1 extension, 2 size and 3 date; any other value sorts by name.
         */
        void setSortOrder(int sortIndex, boolean reversed, boolean directoriesFirst)
        {
            sortMode=sortIndex;
            reverseOrder=reversed;
            this.directoriesFirst=directoriesFirst;
        }

    @Override
    public int compare(Object o1, Object o2)
      {
       return compareEntries((TwoRowText) o1, (TwoRowText) o2);
      }
 
};
