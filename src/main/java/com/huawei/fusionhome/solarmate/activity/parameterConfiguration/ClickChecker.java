/*
 * Puts clicks on signals 42000 and 42001 behind an asynchronous searchable check. doCheck sends
 * both ids to readOptStatus, which asks RegisterReader.isSearchable and reports false with a toast
 * when the callback says searchable, and true otherwise. Every other id is allowed at once.
 */
package com.huawei.fusionhome.solarmate.activity.parameterConfiguration;

import android.app.Activity;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;

public class ClickChecker extends CheckBase {
    private static final String TAG = "ClickChecker";

    /*** signal id ***/
    private final int SIG_ID_OUTPUT_TYPE = 42001;
    private final int SIG_ID_GRID_CODE = 42000;

    public ClickChecker(Activity context) {
        super(context);
    }

    @Override
    public void doCheck(int sigId, Result caller) {
        // Both ids share one path; an unlisted id, e.g. 41000, falls to default and gets true
        // synchronously, before doCheck returns.
        switch (sigId) {
            case SIG_ID_GRID_CODE:
            case SIG_ID_OUTPUT_TYPE:
                readOptStatus(caller);
                break;
            default:
                caller.onCheckResult(true);
                break;
        }
    }


    private void readOptStatus(final Result result) {
        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
            @Override
            public void onBoolResult(boolean searchable) {
                // A searchable result vetoes the click and shows a short toast on mContext
                // explaining why, before false is reported.
                if (searchable) {
                    Toast.makeText(mContext,
                            mContext.getString(R.string.fh_opt_search_cannot_tip),
                            Toast.LENGTH_SHORT).show();
                    result.onCheckResult(false);
                } else {
                    result.onCheckResult(true);
                }
            }
        });
    }


}
