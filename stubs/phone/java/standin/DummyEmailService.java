/*
 * Stand-in for the dummy e-mail app's service (IDummyEmailService): records the account
 * file and the mail folder it is given and answers each call through the registered callbacks:
 * addAccount 1 (added) when the account file exists, else 2 (failed); importDummyEmail 10
 * (mails pushed) when the folder exists, else 12. Part of stubs/, not of the app.
 */
package standin;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.teltario.dummyemail.server.IDummyEmailService;
import com.teltario.dummyemail.server.ITaskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DummyEmailService extends IDummyEmailService.Stub {

    public static final String ACTION = "com.android.email.service.DummyEmailServer";
    public static final String PACKAGE = "com.android.email";

    public final List<String> accounts = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> mailFolders = Collections.synchronizedList(new ArrayList<String>());
    private final List<ITaskCallback> callbacks = Collections.synchronizedList(new ArrayList<ITaskCallback>());

    @Override
    public void addAccount(String accountFilePath) {
        accounts.add(accountFilePath);
        answer(new File(accountFilePath).isFile() ? 1 : 2);
    }

    @Override
    public void importDummyEmail(String emailFolder) {
        mailFolders.add(emailFolder);
        answer(new File(emailFolder).isDirectory() ? 10 : 12);
    }

    @Override
    public void registerCallback(ITaskCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public void unregisterCallback(ITaskCallback callback) {
        callbacks.remove(callback);
    }

    /** Answers later on the main looper, as the e-mail app's reply arrives after the call returns. */
    private void answer(final int id) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ITaskCallback callback : new ArrayList<ITaskCallback>(callbacks)) {
                    try {
                        callback.actionPerformed(id);
                    } catch (RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
    }
}
