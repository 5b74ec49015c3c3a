/*
 * Robolectric tests of the application's alert UI: an info message on the UI thread, a question
 * answered from a worker thread, and error dialogs that list the exception's cause chain and write
 * the log. The question test blocks a worker in showQuestion, polls for the new dialog, clicks Yes
 * and joins the worker.
 */
package pl.com.galnolix.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * TAlertUI shows a message and a question and hands back the answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TAppPosDependentTest.PosApp.class)
public class TAlertUITest {

    @Test
    public void showsMessageAndHandsBackTheAnswerToAQuestion() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final TAlertUI alertUI = (TAlertUI) TApp.getAlertUI();
        final List<String> heard = new ArrayList<>();
        // Each shown message text is added to heard, which the check after the info dialog relies
        // on.
        alertUI.addListener(heard::add);

        // On the UI thread the message is shown and the call returns at once.
        alertUI.showInfoMessage(activity, "Informacja", "Zmiana zapisana");
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Zmiana zapisana", shadowOf(info).getMessage().toString());
        assertEquals("[Zmiana zapisana]", heard.toString());
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // From a worker thread the question blocks until the user answers.
        final AtomicReference<IAlertUI.AnswerType> answer = new AtomicReference<>();
        // The worker stays inside showQuestion until a button is clicked, so the answer is read
        // only after join.
        Thread worker = new Thread(() -> answer.set(alertUI.showQuestion(activity, "Pytanie", "Zamknąć zmianę?", false)));
        worker.start();
        // Polled rather than read once, because the worker thread raises the dialog at its own
        // pace.
        AlertDialog question = waitForDialogOtherThan(info);
        assertEquals("Zamknąć zmianę?", shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A time limit, so a missed answer fails on the assertion below instead of hanging the
        // test.
        worker.join(5000);

        assertEquals(IAlertUI.AnswerType.YES, answer.get());
    }

    @Test
    public void errorWithCausesListsThemAndLogsTheMessage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Exception error = new Exception("Zapis nieudany", new IllegalStateException("Brak papieru"));

        TApp.getAlertUI().showErrorMessage(activity, "Błąd", "Zapis nieudany", error);

        String shown = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The top cause repeats the message, so only the deeper one is listed, numbered from 1.
        assertEquals("Zapis nieudany\n\nPrzyczyna 1: \"Brak papieru\"", shown);
        // The message is also written to the log file under the files directory, preceded by
        // OKIENKO ERROR.
        String journal = new String(Files.readAllBytes(new File(TApp.getContext().getFilesDir(), "log/PosApp.log").toPath()), "UTF-8");
        assertTrue(journal, journal.contains("OKIENKO ERROR: Zapis nieudany"));
    }

    @Test
    public void causesAreCutAfterTenWithAMarkOnlyWhenMoreFollow() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // chain(10) gives ten exceptions e1 to e10; none repeats the message, so all are listed
        // and e10 ends the text with no mark.
        TApp.getAlertUI().showErrorMessage(activity, "Błąd", "Zapis nieudany", chain(10));
        String shown = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(shown, shown.endsWith("Przyczyna 10: \"e10\""));

        // With eleven, e11 is past the limit of ten, so the list stops at e10 and the (...) mark
        // follows.
        TApp.getAlertUI().showErrorMessage(activity, "Błąd", "Zapis nieudany", chain(11));
        shown = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(shown, shown.endsWith("Przyczyna 10: \"e10\"\n\n(...)"));
    }

    /** e1 caused by e2 ... caused by e<count>. */
    private static Exception chain(int count) {
        // Built from the deepest exception up, so e1 comes back with e2 as its cause; count 0
        // gives null.
        Exception cause = null;
        for (int i = count; i >= 1; i--)
            cause = new Exception("e" + i, cause);
        return cause;
    }

    /**
     * Polls for up to five seconds, idling the main looper each pass so the dialog from the worker
     * gets shown.
     */
    private static AlertDialog waitForDialogOtherThan(AlertDialog previous) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() != previous)
                return (AlertDialog) ShadowDialog.getLatestDialog();
            Thread.sleep(20);
        }
        throw new AssertionError("pytanie nie zostało pokazane");
    }
}
