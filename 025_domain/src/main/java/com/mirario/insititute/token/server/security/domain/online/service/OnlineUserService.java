package com.mirario.insititute.token.server.security.domain.online.service;

import com.mirario.insititute.token.server.message.domain.service.MessageService;
import com.mirario.insititute.token.server.security.domain.online.entity.OnlineUser;
import com.mirario.insititute.token.server.security.domain.online.repository.OnlineUserRepository;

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

  public void saveUserLogin(String username, String deviceId, String clientId, String idToken) {

    Date loginTime = new Date();

    List<OnlineUser> onlineUsers = onlineUserRepository.selectListByUsername(username);
    if(onlineUsers != null && !onlineUsers.isEmpty()) {
      for (OnlineUser onlineUser : onlineUsers) {

        onlineUser.setLogoutTime(new Date());
        onlineUserRepository.saveAndFlush(onlineUser);

        if(!onlineUser.getDeviceId().equals(deviceId)) {
          messageService.sendLoginEvent(onlineUser.getClientId(), deviceId, username, loginTime);
        }
      }
    }

    OnlineUser onlineUser = new OnlineUser();
    onlineUser.setUsername(username);
    onlineUser.setDeviceId(deviceId);
    onlineUser.setClientId(clientId);
    onlineUser.setLoginTime(loginTime);
    onlineUser.setIdToken(idToken);
    onlineUserRepository.save(onlineUser);
  }

  public void processUserPasswordChanged(String username) {

    Date processTime = new Date();

    List<OnlineUser> onlineUsers = onlineUserRepository.selectListByUsername(username);
    if(onlineUsers != null && !onlineUsers.isEmpty()) {
      for (OnlineUser onlineUser : onlineUsers) {

        onlineUser.setLogoutTime(new Date());
        onlineUserRepository.saveAndFlush(onlineUser);

        if(onlineUser.getClientId() != null) // 密码已经变更
          messageService.sendPasswordEvent(onlineUser.getClientId(), onlineUser.getDeviceId(), username, processTime);
      }
    }
  }

  public void saveUserLogout(String username, String deviceId) {

    Date logoutTime = new Date();

    List<OnlineUser> onlineUsers = onlineUserRepository.selectListByUsername(username);
    if(onlineUsers != null && !onlineUsers.isEmpty()) {
      for (OnlineUser onlineUser : onlineUsers) {

        if(!onlineUser.getDeviceId().equals(deviceId))
          continue;

        onlineUser.setLogoutTime(logoutTime);
        onlineUserRepository.saveAndFlush(onlineUser);
      }
    }
  }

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
}
