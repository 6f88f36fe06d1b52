/*
 * Opens the editor screen that matches a parameter group id: a dry-contact scheduling screen,
 * ExpertCosActivity, or a shared curve editor set up through intent extras. For the curve editor,
 * the extras give the curve number, address, point label, title, axis labels, gains and value
 * ranges. Each intent that is started uses CLEAR_TOP and SINGLE_TOP.
 */
package com.huawei.fusionhome.solarmate.activity.parameterConfiguration;

import android.content.Intent;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.config.DryContactSchedulingActivityNew;
import com.huawei.fusionhome.solarmate.activity.config.ExpertCosActivity;
import com.huawei.fusionhome.solarmate.activity.config.ExpertEditCurveActivity;

public class StartActivityController {

    private static final String TAG = "StartActivityController";

    /**
     * Activity used to build intents, read strings and start the screens.
     */
    private MateBaseActivity mContext;

    /**
     * Group ids accepted by startActivity. Any other id makes it return without starting anything.
     */
    private static final int GROUP_ID_DRY_SCHEDULE = 0x10005;
    private static final int GROUP_ID_COS_CURVE = 0x10006;
    private static final int GROUP_ID_PU_CURVE = 0x10007;

    private static final int GROUP_ID_QU_CURVE = 0x10008;
    private static final int GROUP_ID_QU_FEATURE_CURVE = 0x10009;
    private static final int GROUP_ID_QU_BLOCK_CURVE = 0x1000a;

    public StartActivityController(MateBaseActivity context) {
        mContext = context;
    }

    /**
     * groupName becomes the curve editor's title. The dry-contact and cos(p) screens get no extras
     * at all.
     */
    public void startActivity(int groupId, String groupName) {
        Intent intent;
        switch (groupId) {
        case GROUP_ID_DRY_SCHEDULE:
            intent = new Intent(mContext, DryContactSchedulingActivityNew.class);
            break;

        case GROUP_ID_COS_CURVE:// cos(p)曲线组

            intent = new Intent(mContext, ExpertCosActivity.class);
            break;

        // Same editor and curve number as the Q(U) case, but with a different address, P/Pn(%) on
        // the right with right gain 10, and no left range extra.
        case GROUP_ID_PU_CURVE:
            intent = new Intent(mContext, ExpertEditCurveActivity.class);
            intent.putExtra("EditCurveNum", 21);
            intent.putExtra("EditCurveAddress", 0xa4ed);
            intent.putExtra("EditCurvePoint", mContext.getString(R.string.cos_dot));
            intent.putExtra("EditCurveTitle", groupName);
            intent.putExtra("EditCurveLeftTab", "U(V)");
            intent.putExtra("EditCurveRightTab", "P/Pn(%)");
            intent.putExtra("EditCurveLeftGain", 10);
            intent.putExtra("EditCurveRightGain", 10);
            intent.putExtra("EditCurveRightRange", "[0.0~100.0]");
            break;
        case GROUP_ID_QU_CURVE:// Q(U)
            intent = new Intent(mContext, ExpertEditCurveActivity.class);
            intent.putExtra("EditCurveNum", 21);
            intent.putExtra("EditCurveAddress", 0xa4d8);
            intent.putExtra("EditCurvePoint", mContext.getString(R.string.cos_dot));
            intent.putExtra("EditCurveTitle", groupName);
            intent.putExtra("EditCurveLeftTab", "U(V)");
            intent.putExtra("EditCurveRightTab", "Q/S");
            intent.putExtra("EditCurveLeftGain", 10);
            intent.putExtra("EditCurveRightGain", 1000);
            intent.putExtra("EditCurveRightRange", "[-0.600~0.600]");
            break;

        // Left axis here is U/Un(%) with a left range, an extra that the two cases above do not
        // set.
        case GROUP_ID_QU_FEATURE_CURVE:
            intent = new Intent(mContext, ExpertEditCurveActivity.class);
            intent.putExtra("EditCurveNum", 21);
            intent.putExtra("EditCurveAddress", 0x9cda);
            intent.putExtra("EditCurvePoint", mContext.getString(R.string.cos_dot));
            intent.putExtra("EditCurveTitle", groupName);
            intent.putExtra("EditCurveLeftTab", "U/Un(%)");
            intent.putExtra("EditCurveRightTab", "Q/S");
            intent.putExtra("EditCurveLeftGain", 10);
            intent.putExtra("EditCurveRightGain", 1000);
            intent.putExtra("EditCurveLeftRange", "[80.0~136.0]");
            intent.putExtra("EditCurveRightRange", "[-0.600~0.600]");
            break;
        // Same extras as the previous case, including the address, plus EditPointCount 4 and
        // EditPointUnion true.
        case GROUP_ID_QU_BLOCK_CURVE:

            intent = new Intent(mContext, ExpertEditCurveActivity.class);
            intent.putExtra("EditCurveNum", 21);
            intent.putExtra("EditCurveAddress", 0x9cda);
            intent.putExtra("EditCurvePoint", mContext.getString(R.string.cos_dot));
            intent.putExtra("EditCurveTitle", groupName);
            intent.putExtra("EditCurveLeftTab", "U/Un(%)");
            intent.putExtra("EditCurveRightTab", "Q/S");
            intent.putExtra("EditCurveLeftGain", 10);
            intent.putExtra("EditCurveRightGain", 1000);
            intent.putExtra("EditCurveLeftRange", "[80.0~136.0]");
            intent.putExtra("EditCurveRightRange", "[-0.600~0.600]");
            intent.putExtra("EditPointCount", 4);
            intent.putExtra("EditPointUnion", true);
            break;

        default:
            return;
        }

        // With these flags, an instance already in the task is reused and the screens above it are
        // closed, instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mContext.startActivity(intent);
    }
}
