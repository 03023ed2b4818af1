/*
 * Loads phone numbers from every device contact list into the picker's shared contact vector on a
 * background thread, keeping that vector sorted by key as each entry arrives. The run method walks
 * each contact list in two passes: the first counts items to size the progress bar and the vector,
 * and the second derives a display name for each contact and hands it to addNumbers. The
 * itemFields field carries the current item's field ids from run into hasField and addNumbers, so
 * it must be refreshed before either is called for a new item. When the thread ends, the picker's
 * view is reset whether loading succeeded or not.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

final class PimLoader extends Thread {
    /**
     * Field ids of the item being processed; set once per item in run and read by hasField.
     */
    private int[] itemFields;
    private final ContactPickerScreen picker;

    PimLoader(ContactPickerScreen picker) {
        this.picker = picker;
    }

    public final void run() {
        try {

            PIM pim = null;
            PIMList list = null;

            String[] listNames = null;

            try {

                pim = PIM.getInstance();
                listNames = pim.listPIMLists(PIM.CONTACT_LIST);

                if (listNames == null) {

                    // Returning here still runs the outer finally, so the picker view is reset
                    // even when there are no contact lists.
                    return;
                }
            } catch (Throwable ex) {

                BaseScreen.app.log(this, "pim", ex);
                return;
            }

            for (int i = 0; i < listNames.length; ++i) {

                // Cleared per list so the finally below only closes a list opened in this
                // iteration.
                list = null;

                try {

                    list = pim.openPIMList
                      (PIM.CONTACT_LIST, PIM.READ_ONLY, listNames[i]);

                    // Lists without telephone support are skipped entirely, so their contacts
                    // never appear and setLoaded is not called for them.
                    if (list.isSupportedField(Contact.TEL)) {

                        try {

                            int total = 0;

                            // First pass only counts items; the enumeration is consumed, so a
                            // fresh one is taken for the second pass.
                            for
                              (Enumeration e = list.items();
                               e.hasMoreElements();
                               e.nextElement()) {

                                ++total;
                            }

                            BaseScreen.display.setProgressMax(total);

                            // Grows the vector once by the item count, since each contact usually
                            // adds at least one number.
                            ContactPickerScreen.getContacts(picker).ensureCapacity
                              (ContactPickerScreen.getContacts(picker).size() + total);

                            // n counts phone entries added so far and feeds the fallback name;
                            // done counts items for the progress bar.
                            int n = 0, done = 0;

                            for (Enumeration e = list.items();
                                 e.hasMoreElements();
                                 ) {

                                // Progress is reported before the item is handled, so the first
                                // item shows 0 and the last shows total minus 1.
                                BaseScreen.display.setProgress(done++);

                                PIMItem item = (PIMItem)e.nextElement();

                                itemFields = item.getFields();

                                String name = null;

                                if (hasField(Contact.FORMATTED_NAME)) {

                                    name = item.getString(Contact.FORMATTED_NAME, 0);
                                }
                                else {

                                    // Default if neither NAME nor NICKNAME is present.
                                    name = "(no name)";

                                    if (hasField(Contact.NAME)) {

                                        String[] nameParts =
                                          item.getStringArray
                                            (Contact.NAME, 0);

                                        boolean isFirst = true;

                                        // Parts are joined from the last index to the first,
                                        // skipping nulls, so an array of {"A", "B"} becomes "B A";
                                        // if every part is null the name stays empty rather than
                                        // "(no name)".
                                        name = "";

                                        for (int i1 = nameParts.length - 1; i1 >= 0; --i1) {

                                            String nameP = nameParts[i1];

                                            if (nameP != null) {

                                                if (isFirst) {

                                                    name = nameP;
                                                    isFirst = false;
                                                }
                                                else {

                                                    name = name + " " + nameP;
                                                }
                                            }
                                        }
                                    }
                                    else if (hasField(Contact.NICKNAME)) {

                                        name = item.getString
                                          (Contact.NICKNAME, 0);
                                    }
                                }

                                // Reached when a stored FORMATTED_NAME or NICKNAME value is null;
                                // with 3 numbers already added the name becomes "3 ?".
                                if (name == null) {

                                    name = String.valueOf(n) + " ?";
                                }

                                n += addNumbers(name, item, list);
                            }

                            // Set only after a list is read to its end; an exception part-way
                            // leaves earlier entries in the vector without marking the picker
                            // loaded.
                            ContactPickerScreen.setLoaded(picker, true);

                        } catch (PIMException ex) {

                            BaseScreen.app.log(this, "pim list error", ex);
                        } catch (Throwable ex) {

                            BaseScreen.app.log(this, "pim throwable", ex);
                        } finally {

                            BaseScreen.display.clearProgress();
                        }
                    }

                } catch (PIMException ex) {

                    BaseScreen.app.log(this, "pe", ex);
                } catch (Exception ex) {

                    BaseScreen.app.log(this, "ex", ex);
                } catch (Throwable ex) {

                    BaseScreen.app.log(this, "th", ex);
                } finally {

                    // Close failures are ignored so one bad list does not stop the loop over the
                    // remaining lists.
                    if (list != null) {

                        try {

                            list.close();
                        }
                        catch (Throwable t) {

                        }
                    }
                }
            }

        } catch (Throwable ex) {

            BaseScreen.app.log(this, "pim", ex);
        } finally {

            ContactPickerScreen.resetView(picker);
        }
    }

    /**
     * Linear scan of the current item's field ids; relies on itemFields having been set by run.
     */
    private boolean hasField(int field) {

        for (int i = itemFields.length - 1; i >= 0; --i) {

            if (itemFields[i] == field) {

                return true;
            }
        }

        return false;
    }

    /**
     * Adds one picker entry per telephone value that carries a home, mobile, pager, SMS or work
     * attribute and returns how many were added; values with none of these attributes, such as
     * only a fax attribute, are skipped.
     */
    private int addNumbers(String name, PIMItem item, PIMList list) {

        if (! list.isSupportedField(Contact.TEL)) {

            return 0;
        }

        if (! hasField(Contact.TEL)) {

            return 0;
        }

        int values = item.countValues(Contact.TEL);

        if (values == 0) {

            return 0;
        }

        int count = 0;

        for (int i = 0; i < values; ++i) {

            String value = item.getString(Contact.TEL, i);

            if (value != null) {

                int attr = item.getAttributes(Contact.TEL, i);

                if ((attr & (Contact.ATTR_HOME |
                             Contact.ATTR_MOBILE |
                             Contact.ATTR_PAGER |
                             Contact.ATTR_SMS |
                             Contact.ATTR_WORK)) != 0) {

                    // kind code of the entry; home numbers keep 0
                    int kind = 0;

                    // Priority runs mobile, then SMS, then pager, then work, so a value marked
                    // MOBILE and WORK gets kind 4, and one marked only HOME keeps 0.
                    if ((attr & Contact.ATTR_MOBILE) != 0) {

                        kind = 4;
                    }
                    else if ((attr & Contact.ATTR_SMS) != 0) {

                        kind = 2;
                    }
                    else if ((attr & Contact.ATTR_PAGER) != 0) {

                        kind = 3;
                    }
                    else if ((attr & Contact.ATTR_WORK) != 0) {

                        kind = 1;
                    }

                    LabeledValue lv = new LabeledValue
                      (name.trim(), value, kind);

                    int listSize = ContactPickerScreen.getContacts(picker).size();

                    String lvA = lv.getKey();
                    boolean added = false;

                    // keep the list sorted by inserting before the first greater entry
                    for (int j = 0; j < listSize; ++j) {

                        String lvI = ((LabeledValue)ContactPickerScreen.getContacts(picker)
                                      .elementAt(j)).getKey();

                        // Only a strictly greater key stops the scan, so entries with equal keys
                        // keep their arrival order; each insert costs a full scan in the worst
                        // case.
                        if (lvA.compareTo(lvI) < 0) {

                            ContactPickerScreen.getContacts(picker).insertElementAt(lv, j);
                            added = true;
                            break;
                        }
                    }

                    if (! added) {

                        ContactPickerScreen.getContacts(picker).addElement(lv);
                    }

                    ++count;
                }
            }
        }

        return count;
    }
}
