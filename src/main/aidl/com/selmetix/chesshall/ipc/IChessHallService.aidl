package com.selmetix.chesshall.ipc;

// The game hall's service: the user that is logged in to the hall.
interface IChessHallService {
    String getUserId();
    String getUserName();
    String getAccessToken();
    String getAvaterNo();
}
