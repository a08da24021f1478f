/*
 * Records one row per login session of a user (device, push client id, id token, IP, user agent,
 * and login, logout and kickout times) through OnlineUserRepository, and sends events to devices
 * through MessageService. A new login closes every earlier row of the user before it saves its
 * own, and logout closes only the rows of one device. The kickout methods close matching rows,
 * revoke their id tokens through JWTTokenUtil and notify the device. The password-change and push
 * methods do the same kind of walk over all of the user's rows.
 */
package com.mirario.insititute.token.server.security.domain.online.service;

import com.mirario.insititute.token.server.message.domain.service.MessageService;
import com.mirario.insititute.token.server.security.domain.authx.log.utils.CheckUseDevice;
import com.mirario.insititute.token.server.security.domain.online.entity.OnlineUser;
import com.mirario.insititute.token.server.security.domain.online.repository.OnlineUserRepository;
import com.mirario.insititute.token.server.security.domain.utils.JWTTokenUtil;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OnlineUserService {

  @Autowired
  private MessageService messageService;

  @Autowired
  private OnlineUserRepository onlineUserRepository;

  @Autowired
  private JWTTokenUtil jwtTokenUtil;

  public void saveUserLogin(String username, String deviceId, String clientId, String idToken) {
    // Rows saved through this overload get a null IP and user agent, so the client-type kickout
    // later classifies them from a null user agent.
    saveUserLogin(username, deviceId, clientId, idToken, null, null);
  }

  public void saveUserLogin(String username, String deviceId, String clientId, String idToken, String ip, String userAgent) {

    // One timestamp serves as both the new row's login time and the time carried by each login
    // event sent to other devices.
    Date loginTime = new Date();

    List<OnlineUser> onlineUsers = onlineUserRepository.selectListByUsername(username);
    if(onlineUsers != null && !onlineUsers.isEmpty()) {
      for (OnlineUser onlineUser : onlineUsers) {

        // Every earlier row of the user, including those on the same device and those already
        // closed, gets its logout time set to now.
        onlineUser.setLogoutTime(new Date());
        onlineUserRepository.saveAndFlush(onlineUser);

        // Only rows from other devices are told. For example, logging in on device B sends B's id
        // to the client id of each row from device A.
        if(!onlineUser.getDeviceId().equals(deviceId)) {
          messageService.sendLoginEvent(onlineUser.getClientId(), deviceId, loginTime, username);
        }
      }
    }

    OnlineUser onlineUser = new OnlineUser();
    onlineUser.setUsername(username);
    onlineUser.setDeviceId(deviceId);
    onlineUser.setClientId(clientId);
    onlineUser.setLoginTime(loginTime);
    onlineUser.setIdToken(idToken);
    onlineUser.setIp(ip);
    onlineUser.setUserAgent(userAgent);
    onlineUserRepository.save(onlineUser);
  }

  public void processUserPasswordChanged(String username) {

    // All events from one password change carry this same time.
    Date processTime = new Date();

    List<OnlineUser> onlineUsers = onlineUserRepository.selectListByUsername(username);
    if(onlineUsers != null && !onlineUsers.isEmpty()) {
      for (OnlineUser onlineUser : onlineUsers) {

        onlineUser.setLogoutTime(new Date());
        onlineUserRepository.saveAndFlush(onlineUser);

        // Rows without a push client id are still closed but get no event.
        if(onlineUser.getClientId() != null) // 密码已经变更
          messageService.sendPasswordEvent(onlineUser.getClientId(), onlineUser.getDeviceId(), processTime, username);
      }
    }
  }

  public void saveUserLogout(String username, String deviceId) {

    Date logoutTime = new Date();

    List<OnlineUser> onlineUsers = onlineUserRepository.selectListByUsername(username);
    if(onlineUsers != null && !onlineUsers.isEmpty()) {
      for (OnlineUser onlineUser : onlineUsers) {

        // Rows of the user's other devices keep their state.
        if(!onlineUser.getDeviceId().equals(deviceId))
          continue;

        onlineUser.setLogoutTime(logoutTime);
        onlineUserRepository.saveAndFlush(onlineUser);
      }
    }
  }

  /**
   * Returns true on the first row whose device id and id token both match. It does not look at the
   * logout or kickout time.
   */
  public boolean detectUserOnline(String username, String deviceId, String idToken) {

    List<OnlineUser> onlineUsers = onlineUserRepository.selectListByUsername(username);
    if(onlineUsers != null && !onlineUsers.isEmpty()) {
      for (OnlineUser onlineUser : onlineUsers) {

        if(!onlineUser.getDeviceId().equals(deviceId))
          continue;
        if(!onlineUser.getIdToken().equals(idToken))
          continue;
        return true;
      }
    }
    return false;
  }

  /**
   * The user's sessions that began in the last days days, online or not.
   */
  public List<OnlineUser> selectListLastNDays(String username, int days) {
    // The 1000L keeps the arithmetic in long: with days = 30 the offset is 2,592,000,000 ms, which
    // is past the int range. With days = 7 it is 604,800,000 ms.
    Date since = new Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24 * days);
    return onlineUserRepository.findByUsernameAndLoginTimeAfter(username, since);
  }

  /**
   * APP (the super app), APPLET (a mini program), H5 or PC, from the user agent.
   */
  public String getClientType(String userAgent) {
    return CheckUseDevice.check(userAgent);
  }

  /**
   * Kicks out the online session that holds this id token.
   */
  public void saveUserKickoutByIdToken(String idToken) {
    // Every row holding this token is kicked out.
    for (OnlineUser onlineUser : onlineUserRepository.selectListByIdToken(idToken)) {
      kickout(onlineUser);
    }
  }

  /**
   * Kicks out the user's online sessions on this device, or on every device when deviceId is null.
   */
  public void saveUserKickoutByUsernameDevice(String username, String deviceId) {
    for (OnlineUser onlineUser : onlineUserRepository.selectListByUsername(username)) {
      // Calling equals on the argument lets a row with a null device id be compared without an
      // exception.
      if (deviceId == null || deviceId.equals(onlineUser.getDeviceId())) {
        kickout(onlineUser);
      }
    }
  }

  /**
   * Kicks out the user's online sessions from one kind of client (APP or APPLET).
   */
  public void saveUserKickoutByUsernameClientType(String username, String clientType) {
    for (OnlineUser onlineUser : onlineUserRepository.selectListByUsername(username)) {
      // clientType must not be null, because equals is called on it.
      if (clientType.equals(getClientType(onlineUser.getUserAgent()))) {
        kickout(onlineUser);
      }
    }
  }

  /**
   * Pushes a message to each online device of the user that has a push client id.
   */
  public void processUserApppush(String username, String title, String content, String messageType, String callbackUrl) {
    // One time is shared by every push of this call.
    Date pushTime = new Date();
    for (OnlineUser onlineUser : onlineUserRepository.selectListByUsername(username)) {
      if (onlineUser.getClientId() != null) {
        messageService.sendApppushEvent(onlineUser.getClientId(), onlineUser.getDeviceId(), pushTime, username,
            title, content, messageType, callbackUrl);
      }
    }
  }

  /**
   * Ends the session, revokes its id token (refused from then on when token kickout is on) and
   * tells the device.
   */
  private void kickout(OnlineUser onlineUser) {
    // The logout and kickout times are set equal, which marks the row as kicked out rather than
    // plainly logged out.
    Date kickoutTime = new Date();
    onlineUser.setLogoutTime(kickoutTime);
    onlineUser.setKickoutTime(kickoutTime);
    onlineUserRepository.saveAndFlush(onlineUser);
    // The token is revoked only when the row stored one, and the device is told only when it has a
    // push client id.
    if (onlineUser.getIdToken() != null) {
      jwtTokenUtil.expireToken(onlineUser.getIdToken());
    }
    if (onlineUser.getClientId() != null) {
      messageService.sendKickoutEvent(onlineUser.getClientId(), onlineUser.getDeviceId(), kickoutTime, onlineUser.getUsername());
    }
  }
}
