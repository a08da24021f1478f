package com.mirario.insititute.attest.server.guard.domain.core;

import java.util.List;
import java.util.Map;

/**
 * 业务分类上的GuardToken服务<br>
 * 用于管理生成、发送、验证相关业务场景里使用的GuardToken<br>
 * 一般来说，接入系统不需要实现这个接口将GuardToken用于自己的逻辑里，只个开放增强系统使用。<br> 
 * 其主要的业务方法包括：<br>
 * 1.init方法 - 用于根据GuardToken关联到的用户名、城景ID等信息生成新的GuardToken <br>
 * 2.send方法 - 用于根据gid查询相关业务数据发送GuardToken消息给用户<br>
 * 3.valid方法 - 用于根据gid、验证码明文、用户名、session中的相关业务信息验证gid与验证码是否正确匹配<br>
 * 4.load/store/remove方法 - 用于存取GuardToken<br>
 * 5.其他 - 检查 状态 或者 取消
 *
 */
public interface GuardService {

	/**
	 * 根据用户名、场景ID等将会话绑定到的业务信息生成GuardToken，并把将要校验的验证码明文存储到GuardToken.code字段中
	 * @param username
	 * @param state
	 * @param claims 当前会话的相关信息，特别的，需要放入请求的附加多因子验证请求
	 * @return 新生成的GuardToken所对应的gid
	 */
	public String init(String username, String state, Map<String, Object> claims);
	
	/**
	 * 为gid对应的GuardToken发送验证码<br>
	 * 此方法主要用于无额外参数发送验证码，比如短信验证码等<br>
	 * 需要额外参数的发送可以使用send(gid, args)。
	 * @param gid
	 * @return 验证码的明文
	 */
	public String send(String gid);

	
	/**
	 * 为gid对应的GuardToken发送验证码<br>
	 * 此方法主要是针对有额外参数的发送需求，比如邮件验证码等。<br>
	 * 该方法将把args作为需要输出到模板消息里的参数，比如邮件模板里的链接。
	 * @param gid
	 * @return 验证码的明文
	 */
	public String send(String gid, String ... args);
	
	/**
	 * 验证gid对应的GuardToken状态
	 * @param gid
	 * @return 
	 */
	public GuardTokenStatus status(String gid);

	/**
	 * 验证gid对应的GuardToken是否验证成功
	 * @param gid
	 * @param codeRaw 明文的验证码
	 * @param usernameRaw 请求中用户名（证件号等）
	 * @param paramMap
	 * @return 
	 */
	public GuardTokenStatus valid(String gid, String codeRaw, String usernameRaw, Map<String, Object> paramMap);
	
	/**
	 * 验证gid对应的GuardToken是否验证成功，当用户名不在同一字段时使用<br>
	 * 依次用每个用户名验证，有一个验证成功即返回成功，否则返回最后一次验证的状态
	 * @param gid
	 * @param usernameRaws
	 * @return
	 */
	public GuardTokenStatus validBatch(String gid, String codeRaw, List<String> usernameRaws, Map<String, Object> paramMap);
	
	/**
	 * 取消gid对应的GuardToken
	 * @param gid
	 * @return 
	 */
	public GuardTokenStatus cancel(String gid);
	
	/**
	 * 从存储介质按gid加载GuardToken<br>
	 * @param gid
	 * @return
	 */
	public <T extends GuardToken> T load(String gid, Class<T> cls);
	
	/**
	 * 存储GuardToken到介质里<br>
	 * @param guardToken
	 */
	public <T extends GuardToken> void store(T guardToken);
	
	/**
	 * 将存储的GuardToken从相关介质删除
	 * @param gid
	 */
	public void remove(String gid);

	/**
	 * 从存储介质加载后验证GuardToken与相关业务信息的验证状态<br>
	 * 此业务方法是针对没有从Session获取用户名的业务。
	 * @param gid
	 * @param codeRaw 验证码明文
	 * @return
	 */
	public GuardTokenStatus verify(String gid, String codeRaw, String usernameRaw, Map<String, Object> paramMap);
	
	
}
