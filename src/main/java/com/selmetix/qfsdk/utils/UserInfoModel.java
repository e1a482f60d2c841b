/*
 * Holds the current user's id, name and token as a process-wide singleton, loaded once from a JSON
 * file in the app's private files directory. The first getInstance call runs the constructor,
 * which reads the file, parses it into the UserInfo shape through JsonUtils and copies its three
 * fields; later calls return the same object and ignore their context.
 */
package com.selmetix.qfsdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

/**
 * 用户信息模式
 */
public class UserInfoModel {
    /** 日志TAG */
    private static final String TAG = UserInfoModel.class.getSimpleName();
    /** 本地数据保存文件标签 */
    private static final String FILE_USER_INFO = "0";

    /** 单例模式 */
    private static UserInfoModel instance;

    /**
     * 单例检索该模式, 未找到则创建它
     * @param context 主程序的上下文
     * @return UserInfoModel
     */
    public static synchronized UserInfoModel getInstance(Context context) {
        // Synchronized so concurrent first calls cannot create two instances.
        if (instance == null) {
            instance = new UserInfoModel(context);
        }
        return instance;
    }

    /** 模式真实属性 */
    public long id;
    public String userName;
    public String token;
    /**
     * 构造函数
     * @param context 主程序环境
     */
    private UserInfoModel(Context context) {
        try {
            File file = new File(context.getFilesDir(), FILE_USER_INFO);
            if (file.exists()) {
                String json = AppUtils.readString(new FileInputStream(file));
                if (json != null) {
                    // If parsing fails, model is null and the next line throws into the catch
                    // below, leaving id 0 and both strings null.
                    UserInfo model = JsonUtils.fromJson(json, UserInfo.class);
                    id = model.id;
                    userName = model.userName;
                    token = model.token;
                } else {
                    Log.e(TAG, "Read user info failed!");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Read user info failed!", e);
        }
    }
    public static class UserInfo{
        public long id;
        public String userName;
        public String token;
    }
}
