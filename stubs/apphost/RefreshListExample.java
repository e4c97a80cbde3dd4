/*
 * Example for the README, run in the stand-in host (Robolectric, like AppHost): a refresh list of the
 * shared module (BaseRefreshAbsListActivity) whose presenter reads the handwriting data file
 * stubs/apphost/handwriting.json with HwUtils and lists its records, then an AlertDialogFragment
 * counting them. Prints the rows and the dialog's texts.
 *
 * Usage: bash tools/run.sh apphost.RefreshListExample
 */
package apphost;

import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import com.xh.android.base.BasePresenter;
import com.xh.android.dialog.AlertDialogFragment;
import com.xh.android.refresh.BaseRefreshAbsListActivity;
import com.xh.android.refresh.presenter.BaseRefreshListPresenter;
import com.xh.android.refresh.view.BaseRefreshListView;
import com.xh.common.R;
import com.xh.common.utils.yunzuoye.HwUtils;
import com.xh.common.utils.yunzuoye.IDataPack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RefreshListExample {

    private static final String DATA = "stubs/apphost/handwriting.json";

    public static void main(String[] args) {
        AppHost.runHost(RefreshListExample.class);
    }

    /** A refresh list screen of the handwriting records. */
    public static class HandwritingListActivity
            extends BaseRefreshAbsListActivity<BaseRefreshListView<String>, HandwritingPresenter, String> {

        ArrayAdapter<String> rows;

        @Override
        protected int getLayoutResId() {
            return R.layout.activity_refresh_list;
        }

        @Override
        protected BasePresenter initPresenter() {
            return new HandwritingPresenter();
        }

        @Override
        protected ListAdapter createAdapter() {
            rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
            return rows;
        }

        /** The first page, as a pull would ask for it. */
        @Override
        public void initView() {
            super.initView();
            ((HandwritingPresenter) presenter).onRefresh();
        }
    }

    /** Reads the data file on each pull; the file is one page. */
    public static class HandwritingPresenter extends BaseRefreshListPresenter<BaseRefreshListView<String>> {

        @Override
        public void onRefresh() {
            List<String> records = new ArrayList<>();
            Map<String, IDataPack> read = HwUtils.INSTANCE.read(DATA);
            if (read != null) {
                for (Map.Entry<String, IDataPack> record : read.entrySet()) {
                    records.add(record.getKey() + "  " + record.getValue().getStuDoing());
                }
            }
            mView.refreshComplete(records);
        }

        @Override
        public void onRefresh(int page) {
            mView.refreshComplete(Collections.emptyList());
        }
    }

    @Test
    public void run() {
        HandwritingListActivity screen = Robolectric.buildActivity(HandwritingListActivity.class).setup().get();
        System.out.println("== refresh list of " + DATA);
        for (int i = 0; i < screen.rows.getCount(); i++) {
            System.out.println("  " + screen.rows.getItem(i));
        }
        new AlertDialogFragment()
                .setTitle("手写数据")
                .setContent("读到 " + screen.rows.getCount() + " 条手写记录，下拉列表可重新读取")
                .setHideCancel(true)
                .show(screen.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== dialog");
        AlertDialogFragment dialog = (AlertDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(AlertDialogFragment.class.getSimpleName());
        List<String> texts = new ArrayList<>();
        AppHost.collectTexts(dialog.requireDialog().getWindow().getDecorView(), texts);
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }
}
