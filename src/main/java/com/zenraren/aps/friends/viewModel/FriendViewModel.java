package com.zenraren.aps.friends.viewModel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.zenraren.aps.friends.helper.FriendMessage;
import com.zenraren.aps.friends.model.FriendModel;
import com.zenraren.aps.friends.model.FriendModelDao;
import com.zenraren.aps.helper.location.FusedLocationHelper;
import com.zenraren.aps.logs.helper.LogNotifier;
import com.zenraren.aps.logs.model.LogModelFriend;
import com.zenraren.aps.logs.viewModel.LogViewModel;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.settings.database.SettingsDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Friends stored in the settings database, and the sending of the user's position to all of them.
 * Reads and writes run on the caller's thread.
 */
public class FriendViewModel extends AndroidViewModel {
    /**
     * How long a sending waits for a fresh fix, as long as PanicService's accuracy ladder.
     */
    private static final long FRESH_FIX_WAIT_MS = 30000;
    private static final long LAST_FIX_WAIT_MS = 5000;
    /**
     * How long a sending waits until every message has a result; the others count as failed.
     */
    private static final long RESULT_WAIT_MS = 60000;

    private FriendModelDao friendModelDao;
    private final LiveData<List<FriendModel>> friendModelsLiveData;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public FriendViewModel(Application application) {
        super(application);
        friendModelDao = SettingsDatabase.getDatabase(getApplication()).friendModelDao();
        friendModelsLiveData = friendModelDao.getFriendsLiveData();
    }

    public List<FriendModel> getFriendModels() {
        return friendModelDao.getFriends();
    }

    public LiveData<List<FriendModel>> getFriendModelsLiveData() {
        return friendModelsLiveData;
    }

    public FriendModel getFriendModel(int id) {
        return friendModelDao.getFriend(id);
    }

    public void addFriendModel(FriendModel friendModel) {
        friendModelDao.addFriend(friendModel);
    }

    public void deleteFriendModel(FriendModel friendModel) {
        friendModelDao.deleteFriendById(friendModel.getId());
    }

    /**
     * Sends the user's position to every friend off the UI thread, then stores and notifies a
     * friend log. messagePieces[0] goes with a fresh fix, messagePieces[1] with the last known
     * one; without any fix nothing is sent and every friend is a failure. The callback runs in
     * every case.
     */
    public void sendToAll(final String subject, final ArrayList<String> messagePieces, final Runnable callback, final String obtainedOn) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    send(subject, messagePieces, obtainedOn);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    callback.run();
                }
            }
        }).start();
    }

    private void send(String subject, ArrayList<String> messagePieces, String obtainedOn) throws InterruptedException {
        LogModelFriend logModelFriend = new LogModelFriend();
        Location location = getFreshLocation();
        String message = messagePieces.get(0);
        logModelFriend.setPositionState(LogModelFriend.PositionState.CURRENT_POSITION);
        if (location == null) {
            location = getLastLocation();
            message = messagePieces.get(1);
            logModelFriend.setPositionState(LogModelFriend.PositionState.LAST_POSITION);
        }

        List<FriendMessage> friendMessages = new ArrayList<>();
        for (FriendModel friendModel : getFriendModels()) {
            friendMessages.add(new FriendMessage(friendModel, subject, message, location, obtainedOn));
        }

        if (location == null) {
            logModelFriend.setPositionState(LogModelFriend.PositionState.NO_POSITION);
        } else {
            for (FriendMessage friendMessage : friendMessages) {
                friendMessage.send();
            }
            // The SMS friends get one SENDTO intent, which has to be started on the UI thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    PanicService.smsSender.sendIntent();
                }
            });
            long end = System.currentTimeMillis() + RESULT_WAIT_MS;
            while (!allHaveResult(friendMessages) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
        }

        for (FriendMessage friendMessage : friendMessages) {
            if (Boolean.TRUE.equals(friendMessage.getSuccess())) {
                if (friendMessage.getType() == FriendModel.ContactType.SMS) {
                    logModelFriend.addSuccessSMSName(friendMessage.getName());
                } else {
                    logModelFriend.addSuccessName(friendMessage.getName());
                }
            } else {
                logModelFriend.addFailName(friendMessage.getName());
            }
        }

        int logId = (int) PanicService.logViewModel.addLogModel(logModelFriend, true);
        LogNotifier.notifyLogModel(getApplication(), PanicService.logViewModel.getLogModel(logId, LogViewModel.FRIEND));
    }

    private boolean allHaveResult(List<FriendMessage> friendMessages) {
        for (FriendMessage friendMessage : friendMessages) {
            if (friendMessage.getSuccess() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the fused location for a high-accuracy fix and waits for the first one.
     */
    private Location getFreshLocation() throws InterruptedException {
        final Location[] fix = new Location[1];
        final CountDownLatch latch = new CountDownLatch(1);
        final FusedLocationHelper fusedLocationHelper = new FusedLocationHelper(getApplication(),
                LocationRequest.PRIORITY_HIGH_ACCURACY, 1, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null && locationResult.getLastLocation() != null && fix[0] == null) {
                    fix[0] = locationResult.getLastLocation();
                    latch.countDown();
                }
            }
        });
        // The updates are delivered on the looper of the thread that asks for them.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fusedLocationHelper.startLocationUpdates();
            }
        });
        latch.await(FRESH_FIX_WAIT_MS, TimeUnit.MILLISECONDS);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fusedLocationHelper.stopLocationUpdates();
            }
        });
        return fix[0];
    }

    private Location getLastLocation() throws InterruptedException {
        final Location[] fix = new Location[1];
        final CountDownLatch latch = new CountDownLatch(1);
        new FusedLocationHelper(getApplication()).getLastLocation(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                fix[0] = location;
                latch.countDown();
            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                latch.countDown();
            }
        });
        latch.await(LAST_FIX_WAIT_MS, TimeUnit.MILLISECONDS);
        return fix[0];
    }
}
