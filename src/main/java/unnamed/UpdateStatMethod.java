/*
 * Request method 104 sends all collected statistics alongside an update check and resets them once
 * the server has answered. It expires as soon as no update check is due.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

import org.ralvitix.openapi.AbstractGuruStatistics;

public final class UpdateStatMethod implements RequestMethod {

    private final Context context;
    private boolean collected;

    public UpdateStatMethod(Context context) {
        this.context = context;
    }

    @Override
    public int getMethodId() {
        return 104;
    }

    @Override
    public boolean isExpired() {
        return !UpgradeHelper.shouldCheckUpdate(context);
    }

    @Override
    public void writeRequest(OutputStream os) throws IOException {
        TypedDataOutput w = new TypedDataOutput(os);
        w.writeInt(104);
        Object[] result = null;
        try {
            result = AbstractGuruStatistics.collectAllStatDatatOnlyGuru(context);
            // Set only when collection succeeds; after a failure, null objects are written
            // instead.
            collected = true;
        } catch (Exception e) {
            Log.e("Guru.UpdateStatMethod", "", e);
        }
        w.writeObjects(result);
    }

    @Override
    public void readResponse(TypedDataInput in) throws IOException {
        // The server's result code is only logged, and a reply with any value leads to the reset.
        Log.i("Guru.UpdateStatMethod", "result = " + in.readInt());
        // 恢复统计数据为初始化状态
        // Statistics that could not be collected were not sent, so they are kept for the next report.
        if (collected) {
            AbstractGuruStatistics.reset(context);
        }
    }

}
