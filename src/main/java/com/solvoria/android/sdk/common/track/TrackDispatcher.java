/*
 * Keeps tracking events in a local database through TrackDao and uploads them with TrackApi,
 * removing each row once its upload call returns. performSend stores an event and then tries to
 * upload it at once, while performSave only stores it. performDispatch later uploads stored,
 * unexpired rows in a batch and then removes expired ones. A failed upload leaves the row in the
 * database, so the next dispatch retries it.
 */
package com.solvoria.android.sdk.common.track;

import android.content.Context;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.dispatch.AbstractDispatcher;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;
import com.solvoria.android.sdk.common.util.AmLog;

import java.util.List;

class TrackDispatcher extends AbstractDispatcher<TrackEntity> {

    private static final String TAG = TrackDispatcher.class.getSimpleName();
    
    /**
     * The only store for pending events; every save, delete and batch query goes through it.
     */
    private final TrackDao mTrackDao;

    /**
     * 有効期限：7日間
     */
    public static final long EXPIRED_TIME = 7 * 24 * 60 * 60; // 7days
    
    /**
     * 一度にdispatchできる最大送信数
     */
    public static final int MAX_DISPATCH_NUM = 100;
    
    private final Solvoria mSolvoria;

    /**
     * コンストラクタ
     * 
     * @param context
     */
    TrackDispatcher(Context context, Solvoria solvoria) {
        mTrackDao = new TrackDao(context);
        mSolvoria = solvoria;
    }

    @Override
    protected void performSend(TrackEntity data) {
        // The event is saved before the upload so it survives a failed or interrupted request;
        // internalSendTrack deletes the row only after TrackApi.track returns.
        AmLog.d(TAG, "send track = %s", data);
        // とりあえずDBに保存する
        saveTrackEntity(data);
        // サーバーへ送信
        try {
            internalSendTrack(data);
        } catch (HttpRequestException e) {
            // サーバーへ送信失敗の場合は、そのままにする
            AmLog.d(TAG, e);
        }
    }

    @Override
    protected void performSave(TrackEntity data) {
        AmLog.d(TAG, "save track = %s", data);
        // DBに保存するのみ
        saveTrackEntity(data);
    }

    @Override
    protected void performDispatch(List<TrackEntity> items) {
        // Reads at most MAX_DISPATCH_NUM (100) rows within EXPIRED_TIME (7*24*60*60 = 604800) from
        // the DAO, so a large backlog drains over several dispatches.
        List<TrackEntity> list = mTrackDao.selectUnExpired(EXPIRED_TIME, MAX_DISPATCH_NUM);
        // The first HttpRequestException ends the loop, so the rest of the batch and the expiry
        // cleanup wait for the next dispatch; rows already sent were deleted one by one.
        try {
            for (TrackEntity entity : list) {
                // サーバーへ送信
                internalSendTrack(entity);
            }
            // 有効期限外はDBから削除する
            mTrackDao.deleteExpired(EXPIRED_TIME);
        } catch (HttpRequestException e) {
            // サーバーへ送信失敗の場合は、そのままにする
            AmLog.d(TAG, e);
        }
    }
    
    /**
     * トラックをサーバーへ送信し、送信できた場合はDBから削除します。
     * 
     * @param entity
     * @throws HttpRequestException サーバーへの送信に失敗した場合
     */
    private void internalSendTrack(TrackEntity entity) throws HttpRequestException {
        // Any response that returns without an exception counts as delivered: the status code is
        // only logged, and the row is then deleted.
        Response response = TrackApi.track(mSolvoria, entity);
        AmLog.d(TAG, "statusCode = %s", response.getStatusCode());

        // サーバーへ送信成功した場合は、トラックをDBから削除する
        deleteTrackEntity(entity.getId());
    }

    /**
     * トラックをDBに保存します。
     */
    private long saveTrackEntity(TrackEntity track) {
        long id = mTrackDao.insert(track);
        
        AmLog.d(TAG, "SaveTrackTask save track success. \n track entity : %s", track);
        
        return id;
    }

    /**
     * 指定したIDの{@code TrackEntity}をDBから削除します。
     */
    private void deleteTrackEntity(long id) {
        mTrackDao.delete(id);
    }
}
