/*
 * Reads the phone's contact numbers from the Android contacts provider into a list of YcAdressBook
 * entries, using one shared instance that getInstance creates on first use. setUp must run before
 * querryAll, because the query goes through the Context that setUp stores. setUp also triggers the
 * native init hook.
 */
package com.lanrovio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.lanrovio.common.bean.YcAdressBook;

import java.util.ArrayList;
import java.util.List;

public class AdressbookManager {
    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static AdressbookManager instance = null;

    private AdressbookManager() {

    }

    private Context mContext = null;
    public static AdressbookManager getInstance() {
        if (instance == null) {
            instance = new AdressbookManager();
        }

        return instance;
    }

    /**
     * If querryAll runs before this, mContext is null, the query throws inside its try block, and
     * an empty list comes back.
     */
    public void setUp(Context context) {
        mContext  = context;
        nativeInit();
    }

    /**
     * Builds one entry per phone-number row, not per contact, so a contact with two numbers gives
     * two entries that share the same id.
     */
    public List<YcAdressBook> querryAll() {
        List<YcAdressBook> yu_books = new ArrayList<>();
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projection = {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            cursor = mContext.getContentResolver().query(uri, projection, null, null, "sort_key");

            // moveToFirst is false for an empty result, so no rows leaves the list empty.
            if(cursor != null  && cursor.moveToFirst()) {

                Log.e("contactUtil", "ContactCount:" + cursor.getCount() );
                //moveToNext方法返回的是一个boolean类型的数据
                do {
                    //读取通讯录的姓名
                    YcAdressBook book = new YcAdressBook("", "" , "");
                    // "data1", "display_name" and "contact_id" are the column names behind the
                    // projected NUMBER, DISPLAY_NAME and CONTACT_ID constants.
                    String contact_phoneNum = cursor.getString(cursor.getColumnIndex("data1"));
                    String name =  cursor.getString(cursor.getColumnIndex("display_name"));
                    int contact_id =  cursor.getInt(cursor.getColumnIndex("contact_id"));
                    book.setUserName(name);
                    // Keeps digits only, so "+1 (555) 010-2030" is stored as "15550102030"; a null
                    // number throws here and ends the loop.
                    book.setPhoneNum(contact_phoneNum.replaceAll("[^0-9]", ""));
                    book.setId(String.valueOf(contact_id));
                    Log.e("contactUtils", "contact:" + book.toString());
                    // A row with no display name is read and logged but left out of the result.
                    if (name != null) {
                        yu_books.add(book);
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            // return whatever was read before the failure
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return yu_books;
    }


    private BroadcastReceiver _smsBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    };

    private native void nativeInit();
    private native void nativedestory();
}
