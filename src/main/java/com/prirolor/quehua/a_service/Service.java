package com.prirolor.quehua.a_service;

import cn.leancloud.AVOSCloud;
import cn.leancloud.types.AVDate;

import com.prirolor.quehua.utils.U;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Date;

/**
 * Shared time rules. serverTime() is the local clock corrected by the offset to the server's date,
 * which is fetched once when the instance is made; U.serverTime follows every reading.
 */
public class Service {

    private static final long MINUTE = 60 * 1000L;
    private static Service instance = new Service();
    private long serverOffset = 0;

    private Service() {
        AVOSCloud.getServerDateInBackground().subscribe(new Observer<AVDate>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(AVDate date) {
                serverOffset = date.getDate().getTime() - new Date().getTime();
                serverTime();
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    public static synchronized Service getInstance() {
        return instance;
    }

    public Date serverTime() {
        U.serverTime = new Date(new Date().getTime() + serverOffset);
        return U.serverTime;
    }

    /**
     * How long ago the date was: "刚刚" under a minute, then minutes, hours and days.
     */
    public String readableTimeString(Date date) {
        long ago = serverTime().getTime() - date.getTime();
        if (ago < MINUTE) {
            return "刚刚";
        } else if (ago < 60 * MINUTE) {
            return ago / MINUTE + "分钟前";
        } else if (ago < 24 * 60 * MINUTE) {
            return ago / (60 * MINUTE) + "小时前";
        }
        return ago / (24 * 60 * MINUTE) + "天前";
    }

    /**
     * The time a conversation has left before its deadTime, such as "23小时5分钟".
     */
    public String convReadableTimeString(Date deadTime) {
        return U.calculateTimeStringOfPostByHourAndMin(U.calculateTimeToDeathByDeadLine(deadTime, serverTime()));
    }
}
