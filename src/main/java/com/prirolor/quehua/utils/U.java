/*
 * Static helpers for an Android client: Shanghai-time date parsing and countdown text, lookup by
 * object id, whitespace stripping, bitmap to PNG file or Base64 JPEG text, a blocking cloud check
 * for the current user's avatar, and image-loader options. Every date method uses one static
 * formatter, and dateFromString sets its zone to Asia/Shanghai on each call, so later formatting
 * through it uses that zone too. calculateTimeStringOfPostByHourAndMin takes the {hours, minutes}
 * array that calculateTimeToDeathByDeadLine returns.
 */
package com.prirolor.quehua.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import cn.leancloud.AVCloud;
import cn.leancloud.AVObject;
import cn.leancloud.AVUser;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class U {
    private U() {
    }

    static public Date serverTime = null;

    /**
     * Uses a 24-hour pattern with whole-second precision, so any date round-tripped through it
     * loses its milliseconds.
     */
    static private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static private TimeZone defaultTimeZone = TimeZone.getDefault();

    /**
     * A null input returns the current instant without parsing; text that fails to parse prints a
     * stack trace and returns null.
     */
    static public Date dateFromString(String strDate) {
        TimeZone timeZone = TimeZone.getTimeZone("Asia/Shanghai");
        dateFormat.setTimeZone(timeZone);
        Date date = null;
        try {
            if (strDate == null) {
                date = new Date();
                System.out.println("===d" + date.toString());
            } else {
                date = dateFormat.parse(strDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    static public int[] calculateTimeToDeathByDeadLine(Date deadline, Date currentTimeGiven) {
        //未给出当前时间时，把本机时间格式化后按上海时区重新解析
        Date d = null;
        // The format step uses whatever zone the shared formatter last had, which is Shanghai once
        // dateFromString has run, and in that state the round trip only truncates milliseconds.
        if (currentTimeGiven == null) {
            d = new Date();
            d = dateFromString(dateFormat.format(d));
        } else {
            // Builds a separate Date holding the same instant as the given one.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentTimeGiven);
            d = calendar.getTime();

        }
        int[] result={0,0};
        // A missing deadline is reported as a full 24 hours remaining.
        if(deadline==null) {
            result[0]=24;
            result[1]=0;
            return result;
        }

        //计算剩余时间（秒）
        long l = (deadline.getTime() - d.getTime()) / 1000L;

        // Integer division truncates toward zero: 5430 s left gives {1, 30}, and a deadline passed
        // by 5430 s gives {-1, -30}.
        result[0]=(int)(l / 3600L);
        result[1]=(int)((l % 3600L) / 60L);
        return result;
    }

    /**
     * startTime is dereferenced, so it must not be null; the countdown runs to 24 hours after it.
     */
    static public String calculateTimeToDead(Date startTime, Date currentTimeGiven) {
        //未给出当前时间时，把本机时间格式化后按上海时区重新解析
        Date d = null;
        if (currentTimeGiven == null) {
            d = new Date();
            d = dateFromString(dateFormat.format(d));
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentTimeGiven);
            d = calendar.getTime();

        }
        //计算距开始时间24小时后的剩余时间（秒）
        long l = 86400L - (d.getTime() - startTime.getTime()) / 1000L;
        long hour = l / 3600L;
        long min = (l % 3600L) / 60L;

        // hour + 1L is added as numbers before concatenation, so hours round up: a start 2 h 10
        // min ago leaves 78600 s, hour 21 and min 50, giving 22小时后. When the time is overdue by
        // under an hour, hour is 0 and min is zero or negative, which also gives 5分钟后.
        if (hour >= 24L) return "24小时后";
        else if (hour > 0L && hour < 24L) return hour + 1L+ "小时后";
        else if (hour == 0L && min >= 30L) return "1小时后";
        else if (hour == 0L && min > 5L && min < 30L) return "30分钟后";
        else if (hour == 0L && min <= 5L) return "5分钟后";
        else if (hour < 0L) return "5分钟后";
        return "";
    }

    /**
     * Scans in order and returns the first index whose object id equals the given object's id, or
     * -1 when none does, including for an empty list.
     */
    static public int searchAVObjectByObjectId(List<AVObject> aVObjects, AVObject aVObject) {
        int i = 0;
        for (AVObject r : aVObjects) {
            if (r.getObjectId().equals(aVObject.getObjectId())) {
                return i;
            }
            i++;
        }
        return -1;
    }

    static public String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            // The \s* alternative already matches every whitespace character, tabs and line breaks
            // included, so "a b\n" becomes "ab"; null input yields an empty string.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    static public void saveBitmapAsPng(Bitmap bitmap, File fileSaved) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileSaved);
            // PNG is lossless, so the quality argument has no effect here. Write failures are only
            // printed, and the stream is closed either way.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static public String encodeToBase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG keeps no alpha channel, so transparency does not survive; DEFAULT wraps the output
        // into lines, which decodeBase64 also accepts.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    static public Bitmap decodeBase64(String input) {
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        // Returns null when the bytes do not form a decodable image.
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    static public boolean isCurrentUserProfiled() {
        AVUser aVUser= AVUser.getCurrentUser();
        // With no logged-in user, the result is false and the server is not contacted.
        if(aVUser==null) return  false;
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("userId", aVUser.getObjectId());
        // blockingFirst holds the calling thread until the cloud function replies and rethrows any
        // failure; a reply whose text contains "http" counts as having an avatar.
        Object object=AVCloud.callFunctionInBackground("getUserAvatarUrl",parameters).blockingFirst();
        System.out.println("===object::"+object+object.toString());
        if(object.toString().contains("http")) {
        	System.out.println("=== userProfiled!");
			return true;
		}else {
			System.out.println("=== user un Profiled!");

			return false;
		}
    }
    static public Date addHourToDate(Date originalDate,int hour){
        Calendar c = Calendar.getInstance();
        c.setTime(originalDate);
        // A negative hour moves the date back.
        c.add(Calendar.HOUR, hour);
        return c.getTime();
    }
    /**
     * Takes the {hours, minutes} pair from calculateTimeToDeathByDeadLine. Over 720 hours is
     * capped, and zero hours returns positive minutes as given. A negative time, or zero hours
     * with no minutes left, falls through to "小于1分钟".
     */
    static public String calculateTimeStringOfPostByHourAndMin(int[] result){
        int hours=result[0];
        int minites=result[1];
        if(hours>720) return "720小时";
        else if(hours==0&&minites>0) return minites+"分钟";
        else if(hours>0&&minites==0) return hours+"小时";
        else if(minites>0&&hours>=0) return hours+"小时"+minites+"分钟";
        return "小于1分钟";
    }

    public static DisplayImageOptions getUserOptions()
    {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true) // 启用内存缓存
                .cacheOnDisk(true) // 启用外存缓存
                .considerExifParams(true) //考虑EXIF参数
                .displayer(new CircleBitmapDisplayer(Color.WHITE,0)) //圆形图片显示，白色描边
                .build();
        return options;
    }
}
