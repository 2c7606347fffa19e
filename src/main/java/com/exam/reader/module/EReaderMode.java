/*
 * Three reader modes, each tied to a home-screen button title resource and to a short text key
 * returned by toString.
 */
package com.exam.reader.module;

import com.exam.reader.R;

public enum EReaderMode
{
    /**
     * 听书
     */
    BOOK,
    /**
     * 我的资源库
     */
    QUESTION,
    /**
     * 使用指南
     */
    GUIDE;

    public int titleId()
    {
        // The starting value equals BOOK's value, so the switch only changes it for QUESTION and
        // GUIDE.
        int ret = R.string.home_main_button1;
        switch (this)
        {
            case BOOK:
                ret = R.string.home_main_button1;
                break;

            case QUESTION:
                ret = R.string.home_main_button2;
                break;

            case GUIDE:
                ret = R.string.home_main_button3;
                break;
        }

        return ret;
    }

    @Override
    public String toString()
    {
        // Every case replaces the constant name, so valueOf cannot turn these keys back into
        // constants; it matches only the names.
        String ret = super.toString();
        switch (this)
        {
            case BOOK:
                ret = "listion";
                break;

            case QUESTION:
                ret = "lib";
                break;

            case GUIDE:
                ret = "guide";
                break;
        }

        return ret;
    }
}
