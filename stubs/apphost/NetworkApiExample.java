/*
 * Example (see README): calls one API of each group of the shared module com.xh.common.networkapi
 * against the stand-in server that tools/run.sh starts, and prints what came back. It runs in
 * Robolectric, as AppHost runs the app.
 *
 * Usage: bash tools/run.sh apphost.NetworkApiExample
 */
package apphost;

import com.google.gson.Gson;
import com.xh.android.bean.RequestFailBean;
import com.xh.common.databaseapi.table.CollectQuestion;
import com.xh.common.networkapi.ClassPracticeApiImpl;
import com.xh.common.networkapi.CommonApiImpl;
import com.xh.common.networkapi.DetailUpdateApiImpl;
import com.xh.common.networkapi.ExportApiImpl;
import com.xh.common.networkapi.HomeApiImpl;
import com.xh.common.networkapi.NetworkApiFactoryImpl;
import com.xh.common.networkapi.listener.AbstractOnApiListener;
import com.xh.common.networkapi.request.DeleteCollectQuestionsReqBean;
import com.xh.common.networkapi.request.ExportInfoBean;
import com.xh.common.networkapi.response.CloudHomework;
import com.xh.common.networkapi.response.ExportResponse;
import com.xh.common.networkapi.response.WrongReasonResp;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NetworkApiExample {

    private static final Gson GSON = new Gson();

    public static void main(String[] args) {
        AppHost.runHost(NetworkApiExample.class);
    }

    /** Prints one call's answer; the type argument of the anonymous subclass decides how it is read. */
    private abstract static class Printed<T> extends AbstractOnApiListener<T> {
        private final String call;
        boolean done;

        Printed(String call) {
            this.call = call;
        }

        @Override
        public void onSuccess(T data) {
            System.out.println(call + " -> " + (data instanceof String ? data : GSON.toJson(data)));
            done = true;
        }

        @Override
        public void onError(RequestFailBean bean) {
            System.out.println(call + " -> error " + bean.getErrorCode() + " " + bean.getBusinessErrorMsg());
            done = true;
        }
    }

    @Test
    public void run() throws Exception {
        File note = File.createTempFile("note", ".txt");
        Files.write(note.toPath(), "wrong-question note".getBytes(StandardCharsets.UTF_8));
        try {
            show(new Printed<List<CollectQuestion>>("HomeApi.getCollectQuestionByUpdateTime") { },
                    l -> HomeApiImpl.getHomeApi().getCollectQuestionByUpdateTime(l, 0L));
            show(new Printed<String>("CollectTypeApi.deleteCollectQuestions") { },
                    l -> NetworkApiFactoryImpl.getInstance().getCollectTypeApi().deleteCollectQuestions(new DeleteCollectQuestionsReqBean(), l));
            show(new Printed<Boolean>("DoQuestionApi.redoGameSubmit") { },
                    l -> NetworkApiFactoryImpl.getInstance().getDoQuestionApi().redoGameSubmit(Collections.singletonMap("questionId", "wq102"), l));
            show(new Printed<List<CloudHomework>>("HistoryWrongQuestionApi.getHistoryQuestionsHomeworks") { },
                    l -> NetworkApiFactoryImpl.getInstance().getHistoryWrongQuestionApi()
                            .getHistoryQuestionsHomeworks(2, new long[] {0L, System.currentTimeMillis()}, 1, 20, l));
            show(new Printed<ExportResponse>("ExportApi.doExport") { },
                    l -> ExportApiImpl.Companion.getInstance().doExport(new ExportInfoBean(), l));
            show(new Printed<String>("ClassPracticeApi.getTextbookCatalogList") { },
                    l -> ClassPracticeApiImpl.INSTANCE.getTextbookCatalogList(2, 7, 1, l));
            show(new Printed<List<WrongReasonResp>>("DetailUpdateApi.getWrongReasonList") { },
                    l -> new DetailUpdateApiImpl().getWrongReasonList(2, "wq102", l));
            show(new Printed<Map<String, String>>("CommonApi.batchUploadFile") { },
                    l -> new CommonApiImpl().batchUploadFile(Collections.singletonList(note.getPath()), l));
        } finally {
            note.delete();
        }
    }

    /** Makes the call, then runs the main looper until its answer has been printed. */
    private static <T> void show(Printed<T> listener, Consumer<Printed<T>> call) throws InterruptedException {
        call.accept(listener);
        AppHost.waitFor(() -> listener.done);
        if (!listener.done) {
            System.out.println(listener.call + " -> no answer in time");
        }
    }
}
