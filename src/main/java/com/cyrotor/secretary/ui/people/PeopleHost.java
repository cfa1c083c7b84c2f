/*
 * Lets people pages reach the session, its API client and a notice display through the activity
 * hosting them.
 */
package com.cyrotor.secretary.ui.people;

import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.session.SessionStore;

/** 人物页面的宿主契约：提供会话、网络，并由宿主显示提示。 */
public interface PeopleHost {
    SessionStore session();
    ApiClient api();
    /** 显示一条提示消息。 */
    void flash(String message, boolean error);
}
