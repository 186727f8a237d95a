package com.elnobex.analysis;

import android.content.Context;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.elnobex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageLogManager {

    public static final String LOG_ICON_VIEW = "iconView";
    public static final String LOG_DATE_VIEW = "dateView";
    public static final String LOG_MSG_VIEW = "logMsgView";

    /**
     * HH is 24-hour time, so 2:05:09 PM is shown as 14:05:09.
     */
    protected static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    protected Context context;
    /**
     * The adapter holds this same list object. Clear or add to it in place; assigning a new list
     * would leave the view showing the old one.
     */
    protected List<Map<String, ?>> logMsgList = new ArrayList<Map<String, ?>>();
    protected SimpleAdapter adapter;

    protected boolean toastViewToastMessage;

    /**
     * コンストラクタ
     * @param context Activity のコンテキスト
     * @param toastViewToastMessage Toast Message を出力するか。True：出力する、False：出力しない
     */
    public MessageLogManager(Context context, boolean toastViewToastMessage) {
        this.context = context;
        this.toastViewToastMessage = toastViewToastMessage;

        // SimpleAdapter binds from[i] to to[i], so both arrays must keep the same order. An
        // Integer under LOG_ICON_VIEW is shown as a drawable resource id.
        adapter = new SimpleAdapter(context, logMsgList, R.layout.log_list_layout,
                new String[] { LOG_ICON_VIEW, LOG_DATE_VIEW, LOG_MSG_VIEW },
                new int[] { R.id.iconView, R.id.dateView, R.id.logMsgView });

    }

    /**
     * Message Log View に出力する、Message Log List に追加する。デフォルトアイコンを使う。
     * @param resId StringId
     */
    public void printV(int resId) {
        // Without a context the resource text cannot be read, so the message is dropped.
        if (context != null) {
            printV(context.getText(resId).toString());
        }
    }

    /**
     * Message Log View に出力する、Message Log List に追加する。
     * @param resId StringId
     * @param iconId アイコンの Id
     */
    public void printV(int resId, int iconId) {
        if (context != null) {
            printV(context.getText(resId).toString(), iconId);
        }
    }

    /**
     * Message Log View に出力する、Message Log List に追加する。デフォルトアイコンを使う。
     * @param msg 内容
     */
    public void printV(String msg) {
        printV(msg, R.drawable.state_wait);
    }

    /**
     * Message Log View に出力する、Message Log List に追加する。
     * @param msg 内容
     * @param iconId アイコンの Id
     */
    public void printV(String msg, int iconId) {
        // Entries are only appended here; clearViewListLog is the only way they are removed.
        if (logMsgList != null && adapter != null) {
            Map<String, Object> newLog = new HashMap<String, Object>();
            newLog.put(LOG_ICON_VIEW, iconId);
            newLog.put(LOG_DATE_VIEW, dateFormat.format(System.currentTimeMillis()));
            newLog.put(LOG_MSG_VIEW, msg);
            logMsgList.add(newLog);
            // Adapter changes must run on the UI thread.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Toast Message に出力する。{@link #toastViewToastMessage}  により
     * @param resId StringId
     */
    public void printT(int resId) {
        // Toasts appear only while toastViewToastMessage is true; printForceT ignores the flag.
        if (context != null && toastViewToastMessage) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toast Message に出力する。{@link #toastViewToastMessage}  により
     * @param msg 内容
     */
    public void printT(String msg) {
        if (context != null && toastViewToastMessage) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toast Message に出力する。{@link #toastViewToastMessage}  に関係なく
     * @param msg 内容
     */
    public void printForceT(String msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Message Log View に出力する、Message Log List に追加する。
     * Toast Message にも出力する。Toast Message は {@link #toastViewToastMessage  } によって、
     * @param resId strings.xml の strings id
     * @param iconId アイコンの Id
     */
    public void printVT(int resId, int iconId) {
        printV(resId, iconId);
        printT(resId);
    }

    /**
     * Message Log View に出力する、Message Log List に追加する。デフォルトアイコン使う
     * Toast Message にも出力する。Toast Message は {@link #toastViewToastMessage  } によって、
     * @param resId strings.xml の strings id
     */
    public void printVT(int resId) {
        printV(resId);
        printT(resId);
    }

    /**
     * Message Log View に出力する、Message Log List に追加する。
     * Toast Message にも出力する。Toast Message は {@link #toastViewToastMessage  } によって、
     * @param msg メッセージ内
     * @param iconId アイコンの Id
     */
    public void printVT(String msg, int iconId) {
        printV(msg, iconId);
        printT(msg);
    }

    /**
     * Message Log View に出力する、Message Log List に追加する。デフォルトアイコン使う
     * Toast Message にも出力する。Toast Message は {@link #toastViewToastMessage  } によって、
     * @param msg メッセージ内容
     */
    public void printVT(String msg) {
        printV(msg);
        printT(msg);
    }

    /**
     * Message Log View に出力する、Message Log List に追加する。フォーマットを適用する。
     * Toast Message にも出力する。Toast Message は {@link #toastViewToastMessage  } によって、
     * @param format フォーマット内容
     * @param iconId アイコンの Id
     * @param args フォーマット内パラメータ
     */
    public void printVT(String format, int iconId, Object... args) {
        // String.format throws IllegalFormatException when args do not fit the format.
        printVT(String.format(format, args), iconId);
    }

    /**
     * Message Log View に出力する、Message Log List に追加する。フォーマットを適用する。デフォルトアイコン使う
     * Toast Message にも出力する。Toast Message は {@link #toastViewToastMessage  } によって、
     * @param format フォーマットの内容
     * @param args フォーマット内のパラメータ
     */
    public void printVT(String format, Object... args) {
        // A call with a single int argument, such as printVT("%d", 3), binds to printVT(String,
        // int) rather than this method. Java prefers non-varargs overloads, so 3 is taken as the
        // icon id and no formatting is done.
        printVT(String.format(format, args));
    }

    /**
     *出力内容をLOGに出す。
     * @param e エクセプション
     */
    public void printE(Exception e) {
        // The stack trace goes only to standard error and is not added to the view or shown as a
        // toast.
        e.printStackTrace();
    }

    /**
     * Toast Message に出力するかどうか
     * @return Toast Message に出力する場合、True を返す。出力しない場合、False を返す
     */
    public boolean isToastViewToastMessage() {
        return toastViewToastMessage;
    }

    /**
     * Toast Message に出力するかどうかの判定情報を設定する。{@link  #toastViewToastMessage  }
     * @param toastViewToastMessage 出力しない場合、False を設定する。出力する場合、Trueを設定する。
     */
    public void setToastViewToastMessage(boolean toastViewToastMessage) {
        this.toastViewToastMessage = toastViewToastMessage;
    }

    /**
     * Message Log View 、Message Log List に記録した内容をクリアする。
     */
    public void clearViewListLog() {
        if (adapter != null) {
            logMsgList.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Message Log List を表示するアダプタを取得する。
     * @return アダプタ
     */
    public SimpleAdapter getAdapter() {
        return adapter;
    }
}
