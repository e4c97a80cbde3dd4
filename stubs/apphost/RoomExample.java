/*
 * Example for the README, run in the stand-in host (Robolectric, like AppHost) against the stand-in
 * server that tools/run.sh starts: opens wrong-answer room 1 on task 1, then through the room's
 * own handlers picks a student, picks a subject and switches to task 2, printing the topic rows
 * after each step.
 *
 * Usage: bash tools/run.sh apphost.RoomExample
 */
package apphost;

import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.xh.wronganswer.home.RoomActivity;
import com.xh.wronganswer.home.StudentSelectHandler;
import com.xh.wronganswer.home.SubjectSelectHandler;
import com.xh.wronganswer.home.TaskInfoHandler;
import com.xh.wronganswer.home.model.SelectItem;
import com.xh.wronganswer.home.model.TaskInfo;
import com.xh.wronganswermodule.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RoomExample {

    public static void main(String[] args) {
        AppHost.runHost(RoomExample.class);
    }

    @Test
    public void run() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomActivity.class)
                .putExtra("roomId", 1).putExtra("taskId", 1);
        RoomActivity room = Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
        SwipeRefreshLayout refresh = room.findViewById(R.id.refreshView);
        AppHost.waitFor(() -> room.getTopicData() != null);
        print("room 1, task 1, every student and subject", room);

        new StudentSelectHandler(room).invoke(new SelectItem("李明 2001", "2001"), 1);
        AppHost.waitFor(() -> !refresh.isRefreshing());
        print("student 李明 (2001)", room);

        new SubjectSelectHandler(room).invoke(new SelectItem("数学 1", "1"), 1);
        AppHost.waitFor(() -> !refresh.isRefreshing());
        print("subject 数学 (1)", room);

        new TaskInfoHandler(room).invoke(new TaskInfo(2));
        AppHost.waitFor(() -> !refresh.isRefreshing());
        print("task 2", room);
    }

    private static void print(String step, RoomActivity room) {
        System.out.println("== " + step);
        RecyclerView list = room.findViewById(R.id.rvTopic);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
    }
}
