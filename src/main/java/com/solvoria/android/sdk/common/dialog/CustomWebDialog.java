/*
 * An immutable value that holds the four resource ids WebDialog.Builder accepts for an
 * app-supplied layout: the layout, its WebView, its progress view and its cancel button. It is
 * Parcelable so it can travel inside a Bundle or an Intent.
 */
package com.solvoria.android.sdk.common.dialog;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * アプリが用意したレイアウトでWebDialogを表示するための指定です。<br/>
 * レイアウト、その中のWebView、ローディング表示、キャンセルボタンのリソースIDを保持します。
 */
public class CustomWebDialog implements Parcelable {

    private final int mLayoutResId;
    private final int mWebViewId;
    private final int mProgressLayoutId;
    private final int mCancelButtonId;

    public CustomWebDialog(int layoutResId, int webViewId, int progressLayoutId, int cancelButtonId) {
        mLayoutResId = layoutResId;
        mWebViewId = webViewId;
        mProgressLayoutId = progressLayoutId;
        mCancelButtonId = cancelButtonId;
    }

    public int getLayoutResId() {
        return mLayoutResId;
    }

    public int getWebViewId() {
        return mWebViewId;
    }

    public int getProgressLayoutId() {
        return mProgressLayoutId;
    }

    public int getCancelButtonId() {
        return mCancelButtonId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of layout, WebView, progress and cancel must match the readInt order in
        // createFromParcel, because Parcel fields carry no names.
        dest.writeInt(mLayoutResId);
        dest.writeInt(mWebViewId);
        dest.writeInt(mProgressLayoutId);
        dest.writeInt(mCancelButtonId);
    }

    public static final Parcelable.Creator<CustomWebDialog> CREATOR = new Parcelable.Creator<CustomWebDialog>() {
        @Override
        public CustomWebDialog createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the four reads fill the constructor
            // parameters in the order they were written.
            return new CustomWebDialog(source.readInt(), source.readInt(), source.readInt(), source.readInt());
        }

        @Override
        public CustomWebDialog[] newArray(int size) {
            return new CustomWebDialog[size];
        }
    };
}
