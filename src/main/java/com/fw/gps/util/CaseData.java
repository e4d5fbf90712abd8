/*
 * Maps raw device values to resource ids for display. returnArrow and returnCourse split a heading
 * into eight 45-degree bands, giving an arrow image and a direction string for the same band.
 * returnIconInt picks a status image from a device type and a status code, and returnIconInt2
 * picks a plain image from the type alone. Types 2031, 2032 and 2033 each have their own images,
 * and every other type shares the common set.
 */
package com.fw.gps.util;

import com.fw.gps.otj.R;

public class CaseData {

    /**
     * @param angle 角度
     * @return 返回小箭头图片ID
     */
    public static int returnArrow(int angle) {
        // angle is an int, so the half-degree bounds fall between whole degrees: 22 is north and
        // 23 is northeast, while 337 is northwest and 338 is north. Anything above 337.5,
        // including 360 and beyond, maps to north. A negative angle matches no band and drops into
        // the final else, northwest.
        if (angle >= 0 && angle <= 22.5 || angle > 337.5) {
            return R.mipmap.ic_north;
        } else if (angle > 22.5 && angle <= 67.5) {
            return R.mipmap.ic_northeast;
        } else if (angle > 67.5 && angle <= 112.5) {
            return R.mipmap.ic_east;
        } else if (angle > 112.5 && angle <= 157.5) {
            return R.mipmap.ic_southeast;
        } else if (angle > 157.5 && angle <= 202.5) {
            return R.mipmap.ic_south;
        } else if (angle > 202.5 && angle <= 247.5) {
            return R.mipmap.ic_southwest;
        } else if (angle > 247.5 && angle <= 292.5) {
            return R.mipmap.ic_west;
        } else {
            return R.mipmap.ic_northwest;
        }
    }

    /**
     * Uses exactly the same bands as returnArrow, so an arrow and its text always agree. If one
     * method's bounds change, the other's must change to match.
     */
    public static int returnCourse(int angle) {
        if (angle >= 0 && angle <= 22.5 || angle > 337.5) {
            return R.string.course_N;
        } else if (angle > 22.5 && angle <= 67.5) {
            return R.string.course_EN;
        } else if (angle > 67.5 && angle <= 112.5) {
            return R.string.course_E;
        } else if (angle > 112.5 && angle <= 157.5) {
            return R.string.course_ES;
        } else if (angle > 157.5 && angle <= 202.5) {
            return R.string.course_S;
        } else if (angle > 202.5 && angle <= 247.5) {
            return R.string.course_WS;
        } else if (angle > 247.5 && angle <= 292.5) {
            return R.string.course_W;
        } else {
            return R.string.course_WN;
        }
    }

    /**
     * @param type   返回图标类型（2031 猫，2032 猎犬，2033 狗，其他为通用）
     * @param icon   icon 标识
     * @param status 状态标识
     * @return 图标资源ID
     */
    public static int returnIconInt(int type, int icon, int status) {
        int result;
        // Unknown types fall to the default branch and get the common images instead of failing.
        switch (type) {
            case 2031:
                // Status 0, 1 and 2 pick overdue, moving and inactive. Any other status, such as 3
                // or -1, gets the offline image.
                switch (status) {
                    case 0:
                        result = R.mipmap.cat_overdue;
                        break;
                    case 1:
                        result = R.mipmap.cat_moving;
                        break;
                    case 2:
                        result = R.mipmap.cat_inactive;
                        break;
                    default:
                        result = R.mipmap.cat_offline;
                        break;
                }
                break;
            case 2032:
                switch (status) {
                    case 0:
                        result = R.mipmap.hound_overdue;
                        break;
                    case 1:
                        result = R.mipmap.hound_moving;
                        break;
                    case 2:
                        result = R.mipmap.hound_inactive;
                        break;
                    default:
                        result = R.mipmap.hound_offline;
                        break;
                }
                break;
            case 2033:
                switch (status) {
                    case 0:
                        result = R.mipmap.gog_overdue;
                        break;
                    case 1:
                        result = R.mipmap.gog_moving;
                        break;
                    case 2:
                        result = R.mipmap.gog_inactive;
                        break;
                    default:
                        result = R.mipmap.gog_offline;
                        break;
                }
                break;
            default:
                switch (status) {
                    case 0:
                        result = R.mipmap.common_overdue;
                        break;
                    case 1:
                        result = R.mipmap.common_moving;
                        break;
                    case 2:
                        result = R.mipmap.common_inactive;
                        break;
                    default:
                        result = R.mipmap.common_offline;
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * Ignores status and returns one fixed image per type. Every type other than 2031, 2032 and
     * 2033 gets common_img.
     */
    public static int returnIconInt2(int type) {
        int result;
        switch (type) {
            case 2031:
                result = R.mipmap.cat_img;
                break;
            case 2032:
                result = R.mipmap.hound_img;
                break;
            case 2033:
                result = R.mipmap.dog_img;
                break;
            default:
                result = R.mipmap.common_img;
                break;
        }
        return result;
    }
}
