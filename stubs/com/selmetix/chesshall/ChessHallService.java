// Stand-in for the game hall (another app): the service the SDK binds, giving the hall's logged-in user.
package com.selmetix.chesshall;

import com.selmetix.chesshall.ipc.IChessHallService;

public class ChessHallService extends IChessHallService.Stub {
    public static final String PACKAGE = "com.selmetix.chesshall";
    public static final String ACTION = "com.selmetix.chesshall.ipc.ChessHallService";

    private final String userId;
    private final String userName;
    private final String token;
    private final String avatarNo;

    public ChessHallService(String userId, String userName, String token, String avatarNo) {
        this.userId = userId;
        this.userName = userName;
        this.token = token;
        this.avatarNo = avatarNo;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getAccessToken() {
        return token;
    }

    @Override
    public String getAvaterNo() {
        return avatarNo;
    }
}
