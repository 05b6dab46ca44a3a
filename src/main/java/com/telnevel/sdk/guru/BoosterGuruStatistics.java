/*
 * Statistics hook given to the Guru library through GuruConfigBuilder. Every collection and
 * logging override is empty, and convertFunctionCodeByGuru returns 0 for any function code.
 */
package com.telnevel.sdk.guru;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.ralvitix.openapi.AbstractGuruStatistics;

public class BoosterGuruStatistics extends AbstractGuruStatistics {

    private static int getStatVersion() {
        return 0x1;
    }

    @Override
    protected void onCollectStateStatData(Context context, List<String[]> args) {
    }

    @Override
    protected void onCollectStatDataExtend(Context context, ArrayList<Object> args) {
    }

    @Override
    protected void projectLog(Context context, int event) {
    }

    @Override
    protected int convertFunctionCodeByGuru(int funCode) {
        return 0;
    }
}
