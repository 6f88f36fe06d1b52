/*
 * Checks a value typed for a parameter against the current values of related parameters, and
 * checks that a start date and time come before an end date and time. A toast is shown for the
 * first rule broken. A static table maps a property id to the ids it is compared with and the
 * relation required. checkValue looks up that table, finds each related ParameterItem in the
 * owning activity's signal list and hands the pair to compareValue. checkTime merges the edited
 * date or time part into the start or end calendar and compares them. Both methods return false
 * exactly when they show a toast.
 */
package com.huawei.fusionhome.solarmate.activity.parameterConfiguration;

import android.widget.Toast;

import com.huawei.property.ParameterItem;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class InputCheck {
    private static final String TAG = "InputCheck";
    /**
     * Owning activity. It supplies the signal list searched by getSignal and the context for
     * strings and toasts.
     */
    private ConfigDataBaseActivity mContext;
    private static final int GREATER_EQUAL = 1;
    private static final int LESS_EQUAL = 2;
    private static final int GREATER = 3;
    private static final int LESS = 4;

    /**
     * Holds the item from the latest checkValue call and is overwritten on each call.
     */
    ParameterItem mSignal;

    // property id -> (property id it is compared with -> required relation)
    private static Map<Integer, Map<Integer, Integer>> mCheckRuleMap = new HashMap<Integer, Map<Integer, Integer>>() {
        {
            // Each entry means the value entered for the key must relate to the current value of
            // each listed id as given. For example, the entry for 42297 means a new value for
            // 42297 must be at most the value of 42294 and at least that of 42300. Most pairs
            // appear from both sides with the opposite relation, so the check holds whichever of
            // the two is edited.
            put(42294, setValue(new Integer[] {42297}, new Integer[] {GREATER_EQUAL}));
            put(42297, setValue(new Integer[] {42294, 42300}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42300, setValue(new Integer[] {42297, 42303}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42303, setValue(new Integer[] {42300, 42306}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42306, setValue(new Integer[] {42303, 42309}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42309, setValue(new Integer[] {42306}, new Integer[] {LESS_EQUAL}));
            put(42312, setValue(new Integer[] {42315}, new Integer[] {GREATER_EQUAL}));
            put(42315, setValue(new Integer[] {42312, 42318}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42318, setValue(new Integer[] {42315, 42321}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42321, setValue(new Integer[] {42318, 42324}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42324, setValue(new Integer[] {42321, 42327}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42327, setValue(new Integer[] {42324}, new Integer[] {LESS_EQUAL}));
            put(42330, setValue(new Integer[] {42333}, new Integer[] {GREATER_EQUAL}));
            put(42333, setValue(new Integer[] {42330, 42336}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42336, setValue(new Integer[] {42333, 42339}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42339, setValue(new Integer[] {42336, 42342}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42342, setValue(new Integer[] {42339, 42345}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42345, setValue(new Integer[] {42342}, new Integer[] {LESS_EQUAL}));
            put(42348, setValue(new Integer[] {42351}, new Integer[] {GREATER_EQUAL}));
            put(42351, setValue(new Integer[] {42348, 42354}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42354, setValue(new Integer[] {42351, 42357}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42357, setValue(new Integer[] {42354, 42360}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42360, setValue(new Integer[] {42357, 42363}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42363, setValue(new Integer[] {42360}, new Integer[] {LESS_EQUAL}));

            put(42311, setValue(new Integer[] {42314}, new Integer[] {GREATER_EQUAL}));
            put(42314, setValue(new Integer[] {42311, 42317}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42317, setValue(new Integer[] {42314, 42320}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42320, setValue(new Integer[] {42317, 42323}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42323, setValue(new Integer[] {42320, 42326}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42326, setValue(new Integer[] {42323}, new Integer[] {LESS_EQUAL}));
            put(42347, setValue(new Integer[] {42350}, new Integer[] {GREATER_EQUAL}));
            put(42350, setValue(new Integer[] {42347, 42353}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42353, setValue(new Integer[] {42350, 42356}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42356, setValue(new Integer[] {42353, 42359}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42359, setValue(new Integer[] {42356, 42362}, new Integer[] {LESS_EQUAL, GREATER_EQUAL}));
            put(42362, setValue(new Integer[] {42359}, new Integer[] {LESS_EQUAL}));

            // In this block the direction is reversed: each key must be at least the previous id
            // in its chain and at most the next one, e.g. 42296 must be at least 42293 and at most
            // 42299.
            put(42293, setValue(new Integer[] {42296}, new Integer[] {LESS_EQUAL}));
            put(42296, setValue(new Integer[] {42293, 42299}, new Integer[] {GREATER_EQUAL, LESS_EQUAL}));
            put(42299, setValue(new Integer[] {42296, 42302}, new Integer[] {GREATER_EQUAL, LESS_EQUAL}));
            put(42302, setValue(new Integer[] {42299, 42305}, new Integer[] {GREATER_EQUAL, LESS_EQUAL}));
            put(42305, setValue(new Integer[] {42302, 42308}, new Integer[] {GREATER_EQUAL, LESS_EQUAL}));
            put(42308, setValue(new Integer[] {42305}, new Integer[] {GREATER_EQUAL}));
            put(42329, setValue(new Integer[] {42332}, new Integer[] {LESS_EQUAL}));
            put(42332, setValue(new Integer[] {42329, 42335}, new Integer[] {GREATER_EQUAL, LESS_EQUAL}));
            put(42335, setValue(new Integer[] {42332, 42338}, new Integer[] {GREATER_EQUAL, LESS_EQUAL}));
            put(42338, setValue(new Integer[] {42335, 42341}, new Integer[] {GREATER_EQUAL, LESS_EQUAL}));
            put(42341, setValue(new Integer[] {42338, 42344}, new Integer[] {GREATER_EQUAL, LESS_EQUAL}));
            put(42344, setValue(new Integer[] {42341}, new Integer[] {GREATER_EQUAL}));

            // Strict relations: for example 42176 must be below 42178, so equal values are
            // rejected.
            put(42176, setValue(new Integer[] {42178}, new Integer[] {LESS}));
            put(42178, setValue(new Integer[] {42176, 42179}, new Integer[] {GREATER, LESS_EQUAL}));
            put(42179, setValue(new Integer[] {42178}, new Integer[] {GREATER_EQUAL}));
            put(42139, setValue(new Integer[] {42140}, new Integer[] {LESS}));
            put(42140, setValue(new Integer[] {42139}, new Integer[] {GREATER}));
            put(42144, setValue(new Integer[] {42146}, new Integer[] {GREATER}));
            put(42146, setValue(new Integer[] {42144, 42147}, new Integer[] {LESS, GREATER_EQUAL}));
            put(42147, setValue(new Integer[] {42146}, new Integer[] {LESS_EQUAL}));

            // One-way rule: 47416 has no entry of its own, so editing 47416 is not checked against
            // 47433.
            put(47433, setValue(new Integer[] {47416}, new Integer[] {GREATER_EQUAL}));
        }
    };

    /**
     * Pairs ids with relations by index into a new map. Ids beyond the length of mCompare are
     * dropped, and a repeated id keeps the relation given last.
     */
    private static HashMap<Integer, Integer> setValue(Integer[] mInt, Integer[] mCompare) {
        HashMap<Integer, Integer> mCompareMap = new HashMap<Integer, Integer>();
        for (int i = 0; i < mInt.length; i++) {
            if (i < mCompare.length) {
                mCompareMap.put(mInt[i], mCompare[i]);
            }
        }
        return mCompareMap;
    }

    public InputCheck(ConfigDataBaseActivity context) {
        mContext = context;
    }

    /**
     * Returns true when the item's id has no rules, when none of the related ids is in the signal
     * list, or when every comparison passes. Related items missing from the list are skipped. The
     * loop stops at the first failed comparison, so only one toast is shown. Because the rules sit
     * in a HashMap, which of several rules is tried first is not fixed.
     */
    public boolean checkValue(ParameterItem signal, String value) {
        mSignal = signal;
        boolean checkRestult = true;
        int sigIndex = mSignal.getPropertyId();
        Logger2.error(TAG, "checkValue getSigId:" + sigIndex);
        Map<Integer, Integer> mCheckSignal = mCheckRuleMap.get(sigIndex);

        if (mCheckSignal != null) {
            for (Map.Entry<Integer, Integer> entry : mCheckSignal.entrySet()) {
                Integer key = entry.getKey();
                ParameterItem mCompSig = getSignal(key);
                if (mCompSig != null) {
                    // The compared item's current value is taken from its toString() text, and its
                    // label is used in the message.
                    checkRestult = compareValue(mCheckSignal.get(key), signal.getLabel(), value, mCompSig.getLabel(), mCompSig.toString());
                    if (!checkRestult) {
                        return false;
                    }
                }
            }
        }

        return checkRestult;
    }

    /**
     * Linear search by property id. It returns the first match, or null when no item in the list
     * has that id.
     */
    private ParameterItem getSignal(int sigIndex) {
        for (ParameterItem item : mContext.getSignalList()) {
            if (item.getPropertyId() == sigIndex) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns false and shows a long toast only when the relation fails. Input that cannot be
     * compared passes.
     */
    private boolean compareValue(int compareIndex, String currParamName, String currParamValue, String compParamName, String compParamValue) {

        Logger2.debug(TAG, "compareValue " + currParamName + ":" + currParamValue + "," + compParamName + ":" + compParamValue);

        float curValue = -1;
        float compValue = -1;
        // If either string does not parse as a float, the check is skipped and the value is
        // accepted.
        try {
            curValue = Float.parseFloat(currParamValue);
            compValue = Float.parseFloat(compParamValue);
        } catch (NumberFormatException e) {
            Logger2.error(TAG, "compareValue NumberFormatException");
            return true;
        }

        // A value of exactly -1 on either side also skips the comparison and passes.
        if (curValue == -1 || compValue == -1) {
            return true;
        }

        String toastText;
        switch (compareIndex) {
        // Example: entering "5" against a compared "10" fails here, since 5 is below 10, and the
        // message names both parameters.
        case GREATER_EQUAL:
            if (curValue < compValue) {
                // When the compared item has no label, its value is put into the message instead.
                if (compParamName != null) {
                    toastText = String.format(mContext.getString(R.string.must_over_equal), currParamName, compParamName);
                } else {
                    toastText = String.format(mContext.getString(R.string.must_over_equal), currParamName, compParamValue);
                }
                Toast.makeText(mContext, toastText, Toast.LENGTH_LONG).show();
                return false;
            }
            break;
        case LESS_EQUAL:
            if (curValue > compValue) {
                if (compParamName != null) {
                    toastText = String.format(mContext.getString(R.string.must_below_equal), currParamName, compParamName);
                } else {
                    toastText = String.format(mContext.getString(R.string.must_below_equal), currParamName, compParamValue);
                }
                Toast.makeText(mContext, toastText, Toast.LENGTH_LONG).show();
                return false;
            }
            break;
        // GREATER and LESS are strict and return directly, so 3 against 3 fails both. Unknown
        // relation codes fall to default and pass.
        case GREATER:
            if (curValue > compValue) {
                return true;
            } else {
                if (compParamName != null) {
                    toastText = String.format(mContext.getString(R.string.must_over), currParamName, compParamName);
                } else {
                    toastText = String.format(mContext.getString(R.string.must_over), currParamName, compParamValue);
                }
                Toast.makeText(mContext, toastText, Toast.LENGTH_LONG).show();
                return false;
            }
        case LESS:
            if (curValue < compValue) {
                return true;
            } else {
                if (compParamName != null) {
                    toastText = String.format(mContext.getString(R.string.must_below), currParamName, compParamName);
                } else {
                    toastText = String.format(mContext.getString(R.string.must_below), currParamName, compParamValue);
                }
                Toast.makeText(mContext, toastText, Toast.LENGTH_LONG).show();
                return false;
            }
        default:
            break;
        }

        return true;
    }

    /**
     * Mode 5 or 7 copies month and day from inputCalendar into the start or end calendar. Mode 6
     * or 8 copies hour, minute and second. The year is left as it was. The start and end calendars
     * passed in are changed in place, so the caller keeps the merged values. Any other mode copies
     * nothing and only compares.
     */
    public boolean checkTime(int mode, Calendar inputCalendar, Calendar startCalendar, Calendar endCalendar) {

        switch (mode) {
        case 5: // start date
            startCalendar.set(Calendar.MONTH, inputCalendar.get(Calendar.MONTH));
            startCalendar.set(Calendar.DAY_OF_MONTH, inputCalendar.get(Calendar.DAY_OF_MONTH));
            break;
        case 6: // start time
            startCalendar.set(Calendar.HOUR_OF_DAY, inputCalendar.get(Calendar.HOUR_OF_DAY));
            startCalendar.set(Calendar.MINUTE, inputCalendar.get(Calendar.MINUTE));
            startCalendar.set(Calendar.SECOND, inputCalendar.get(Calendar.SECOND));
            break;
        case 7: // end date
            endCalendar.set(Calendar.MONTH, inputCalendar.get(Calendar.MONTH));
            endCalendar.set(Calendar.DAY_OF_MONTH, inputCalendar.get(Calendar.DAY_OF_MONTH));
            break;
        case 8: // end time
            endCalendar.set(Calendar.HOUR_OF_DAY, inputCalendar.get(Calendar.HOUR_OF_DAY));
            endCalendar.set(Calendar.MINUTE, inputCalendar.get(Calendar.MINUTE));
            endCalendar.set(Calendar.SECOND, inputCalendar.get(Calendar.SECOND));
            break;
        default:
            break;
        }

        // Calendar.MONTH is zero-based, so January is logged as 0.
        Logger2.info(TAG, "startcalendar :" + startCalendar.get(Calendar.YEAR) + ":" + startCalendar.get(Calendar.MONTH) + ":" + startCalendar.get(Calendar.DAY_OF_MONTH));
        Logger2.info(TAG, "endCalendar :" + endCalendar.get(Calendar.YEAR) + ":" + endCalendar.get(Calendar.MONTH) + ":" + endCalendar.get(Calendar.DAY_OF_MONTH));

        // Compared in whole seconds. For example, 10:00:00.300 against 10:00:00.900 falls in the
        // same second, so times equal to the second fail just like an end before the start.
        if (startCalendar.getTime().getTime() / 1000 >= endCalendar.getTime().getTime() / 1000) {
            Toast.makeText(mContext, R.string.time_compare, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

}
