/*
 * Holds the string IDs of licensable functions as public constants and has no behaviour of its
 * own. Each ID encodes its place in a tree. A letter names a top-level module, a two-digit segment
 * after a hyphen names a feature in it, and a further segment names a sub-feature, so A-01-01 sits
 * under A-01, which sits under A. Some IDs add a camel-case word after the numbers to mark a
 * variant of a node, such as a capacity limit or an import path.
 */
package com.mirario.insititute.attest.server.core.license;

/**
 * Every member is a static final String set from a literal, which makes it a compile-time constant
 * that the compiler copies into each class reading it. A changed value therefore only reaches
 * callers that are recompiled.
 */
public class LicenseFuncConstants {

  /**
   * ZA has two letters and no hyphen segment, unlike the one-letter modules A to E. Code that
   * assumes a module ID is one character long would mishandle it.
   */
  public static final String FUNC_ID_ZA = "ZA"; //管理后台
 
  /**
   * Numeric segments are zero-padded to two digits, so IDs in one branch sort as strings in
   * numeric order, for example A-04-01, then A-04-11, then A-04-81.
   */
  public static final String FUNC_ID_A = "A"; //应用管理
  public static final String FUNC_ID_A_01 = "A-01"; //应用信息
  public static final String FUNC_ID_A_01_01 = "A-01-01"; //应用编辑，应用最大数量总控A-01-10-appCapacityLimit受限
  public static final String FUNC_ID_A_01_02 = "A-01-02"; //应用删除 
  public static final String FUNC_ID_A_01_03 = "A-01-03"; //应用禁用/启用
  /**
   * The capacity-limit IDs put a word suffix after a numeric path, so an equals check never
   * matches them against a plain numeric ID. No plain A-01-10 constant exists beside this one.
   */
  public static final String FUNC_ID_A_01_10_APP_CAPACITY_LIMIT = "A-01-10-appCapacityLimit"; //应用最大数量总控
  public static final String FUNC_ID_A_01_11 = "A-01-11"; //应用编辑-生成API接入
  /**
   * The add limit (A-01-00) and the total limit (A-01-10) are distinct strings, so a check against
   * one never matches the other.
   */
  public static final String FUNC_ID_A_01_00_APP_CAPACITY_LIMIT = "A-01-00-appCapacityLimit"; //应用新增限制
  public static final String FUNC_ID_A_02 = "A-02"; //访问应用入口
  public static final String FUNC_ID_A_02_01 = "A-02-01"; //默认系统登录
  public static final String FUNC_ID_A_02_02 = "A-02-02"; //SSO
  public static final String FUNC_ID_A_02_03 = "A-02-03"; //成员列表
  public static final String FUNC_ID_A_02_04 = "A-02-04"; //短信认证地址（短信发送时间起始）
  public static final String FUNC_ID_A_02_05 = "A-02-05"; //统一登录地址
  public static final String FUNC_ID_A_02_06 = "A-02-06"; //认证页嵌入地址
  public static final String FUNC_ID_A_03 = "A-03"; //应用成员
  public static final String FUNC_ID_A_03_01 = "A-03-01"; //用户账号
  public static final String FUNC_ID_A_03_02 = "A-03-02"; //用户账号-锁定/解锁
  public static final String FUNC_ID_A_03_03 = "A-03-03"; //用户账号-重置密码
  public static final String FUNC_ID_A_03_04 = "A-03-04"; //用户账号-发送短信密码
  public static final String FUNC_ID_A_03_05 = "A-03-05"; //组管理
  public static final String FUNC_ID_A_03_06 = "A-03-06"; //组管理-下发
  public static final String FUNC_ID_A_04 = "A-04"; //认证方式
  public static final String FUNC_ID_A_04_01 = "A-04-01"; //默认口令
  public static final String FUNC_ID_A_04_11 = "A-04-11"; //短信
  public static final String FUNC_ID_A_04_21 = "A-04-21"; //邮箱
  public static final String FUNC_ID_A_04_22 = "A-04-22"; //绑定邮箱
  public static final String FUNC_ID_A_04_31 = "A-04-31"; //手机令牌
  public static final String FUNC_ID_A_04_32 = "A-04-32"; //智能终端
  public static final String FUNC_ID_A_04_33 = "A-04-33"; //硬件令牌
  public static final String FUNC_ID_A_04_34 = "A-04-34"; //硬件令牌-令牌列表
  public static final String FUNC_ID_A_04_35 = "A-04-35"; //绑定硬件令牌
  public static final String FUNC_ID_A_04_36 = "A-04-36"; //令牌不足时自动再同步
  /**
   * This ID is numbered well apart from the single methods (01 to 36) and, going by its label,
   * covers the whole A-04 group rather than one method.
   */
  public static final String FUNC_ID_A_04_81 = "A-04-81"; //该模块下所有二次认证方式都需要激活
  
  
  /**
   * Module B numbers its features 01 to 04 and then jumps to 11. Feature numbers are not
   * contiguous, so IDs must not be built by counting.
   */
  public static final String FUNC_ID_B = "B"; //全局认证设置
  public static final String FUNC_ID_B_01 = "B-01"; //同步策略
  public static final String FUNC_ID_B_02 = "B-02"; //数据来源
  public static final String FUNC_ID_B_02_11 = "B-02-11"; //同步不允许手工修改
  public static final String FUNC_ID_B_02_12 = "B-02-12"; //本地
  public static final String FUNC_ID_B_02_13 = "B-02-13"; //同步接收策略-自动创建
  public static final String FUNC_ID_B_02_14 = "B-02-14"; //API接入
  /**
   * The apiImport suffix marks an import variant of B-02-14 and of B-02-15. The base ID and the
   * suffixed ID exist side by side as separate strings.
   */
  public static final String FUNC_ID_B_02_14_API_IMPORT = "B-02-14-apiImport"; //API接入-同步导入
  public static final String FUNC_ID_B_02_15 = "B-02-15"; //案例：用户信息同步（请求信息）
  public static final String FUNC_ID_B_02_15_API_IMPORT = "B-02-15-apiImport"; //案例：用户信息同步（请求信息）-同步导入
  public static final String FUNC_ID_B_02_16 = "B-02-16"; //CAS（配置前集中认证）
  public static final String FUNC_ID_B_02_17 = "B-02-17"; //同步接收策略-自动创建
  public static final String FUNC_ID_B_02_21 = "B-02-21"; //LDAP
  public static final String FUNC_ID_B_02_22 = "B-02-22"; //配置模式
  public static final String FUNC_ID_B_02_31 = "B-02-31"; //查询模式
  public static final String FUNC_ID_B_02_32 = "B-02-32"; //案例：数据库（配置前数据获取）
  public static final String FUNC_ID_B_03 = "B-03"; //消息沉淀与告警
  public static final String FUNC_ID_B_03_01 = "B-03-01"; //消息沉淀与告警详情
  public static final String FUNC_ID_B_03_02 = "B-03-02"; //消息沉淀与告警编辑
  public static final String FUNC_ID_B_03_03 = "B-03-03"; //消息沉淀与告警状态变更
  public static final String FUNC_ID_B_04 = "B-04"; //开关后台访问限制
  /**
   * B-04-01 has the same label as its parent B-04, and B-02-13 and B-02-17 also share a label.
   * Only the ID strings tell such entries apart.
   */
  public static final String FUNC_ID_B_04_01 = "B-04-01"; //开关后台访问限制
  public static final String FUNC_ID_B_04_02 = "B-04-02"; //管理员账号配置
  public static final String FUNC_ID_B_04_03 = "B-04-03"; //账号绑定校验
  public static final String FUNC_ID_B_11 = "B-11"; //平台账号
  public static final String FUNC_ID_B_11_01 = "B-11-01"; //平台账户管理
  public static final String FUNC_ID_B_11_02 = "B-11-02"; //管理员
  /**
   * The variants under B-11-02 use word suffixes instead of numeric segments.
   */
  public static final String FUNC_ID_B_11_02_GROUP_ACCOUNT = "B-11-02-groupAccount"; //管理员-组账号
  public static final String FUNC_ID_B_11_02_GROUP_ORG_ACCOUNT = "B-11-02-groupOrganizationAccount"; //管理员-部门账号
  public static final String FUNC_ID_B_11_03 = "B-11-03"; //认证服务账号
  public static final String FUNC_ID_B_11_04 = "B-11-04"; //开发者账号

  public static final String FUNC_ID_C = "C"; //基础配置
  public static final String FUNC_ID_C_01 = "C-01"; //口令策略规则
  /**
   * This follows the same add-limit form as A-01-00-appCapacityLimit but sits under C-01, so each
   * capped area has its own limit ID.
   */
  public static final String FUNC_ID_C_01_00_APP_CAPACITY_LIMIT = "C-01-00-appCapacityLimit"; //口令策略规则新增限制
  public static final String FUNC_ID_C_01_01 = "C-01-01"; //口令策略规则编辑
  public static final String FUNC_ID_C_02 = "C-02"; //短信网关
  public static final String FUNC_ID_C_02_01 = "C-02-01"; //短信网关编辑
  public static final String FUNC_ID_C_02_11 = "C-02-11"; //短信-上海移动DMP平台
  public static final String FUNC_ID_C_02_12 = "C-02-12"; //短信-北京移动SMS平台
  public static final String FUNC_ID_C_02_13 = "C-02-13"; //短信-浙江联通优信平台
  public static final String FUNC_ID_C_02_14 = "C-02-14"; //短信-fks
  public static final String FUNC_ID_C_02_31 = "C-02-31"; //短信网关模板变量
  public static final String FUNC_ID_C_02_51 = "C-02-51"; //短信网关安全
  public static final String FUNC_ID_C_02_52 = "C-02-52"; //图形化验证码
  public static final String FUNC_ID_C_02_53 = "C-02-53"; //接口签名
  public static final String FUNC_ID_C_02_54 = "C-02-54"; //敏感信息签名
  public static final String FUNC_ID_C_03 = "C-03"; //邮件网关
  public static final String FUNC_ID_C_03_01 = "C-03-01"; //邮件内容模板变量编辑
  public static final String FUNC_ID_C_04 = "C-04"; //API配置
  public static final String FUNC_ID_C_04_01 = "C-04-01"; //API黑名单
  
  public static final String FUNC_ID_D = "D"; //数据中台
  public static final String FUNC_ID_D_01 = "D-01"; //数据表
  public static final String FUNC_ID_D_01_01 = "D-01-01"; //数据表编辑
  public static final String FUNC_ID_D_01_02 = "D-01-02"; //数据表删除
  public static final String FUNC_ID_D_01_03 = "D-01-03"; //数据表同步
  public static final String FUNC_ID_D_01_04 = "D-01-04"; //数据表启用/停用
  public static final String FUNC_ID_D_02 = "D-02"; //SQL数据管理
  public static final String FUNC_ID_D_02_01 = "D-02-01"; //增删改查
  public static final String FUNC_ID_D_02_02 = "D-02-02"; //关联创建表
  public static final String FUNC_ID_D_02_03 = "D-02-03"; //同步应用字段
  public static final String FUNC_ID_D_02_04 = "D-02-04"; //批量操作
  
  public static final String FUNC_ID_E = "E"; //服务
  public static final String FUNC_ID_E_01 = "E-01"; //服务
  public static final String FUNC_ID_E_01_01 = "E-01-01"; //服务编辑
  public static final String FUNC_ID_E_01_02 = "E-01-02"; //服务删除
  public static final String FUNC_ID_E_01_03 = "E-01-03"; //服务发布
  public static final String FUNC_ID_E_01_04 = "E-01-04"; //服务停用
  public static final String FUNC_ID_E_01_05 = "E-01-05"; //服务公开
  public static final String FUNC_ID_E_01_11 = "E-01-11"; //服务视图流程
  /**
   * E-02 has the same label as A-02-02, and E-01 the same as its parent E. Code should key on the
   * ID, never on the label text.
   */
  public static final String FUNC_ID_E_02 = "E-02"; //SSO
  public static final String FUNC_ID_E_02_01 = "E-02-01"; //SSO编辑
  public static final String FUNC_ID_E_02_02 = "E-02-02"; //WS-Federation协议封装
  public static final String FUNC_ID_E_02_03 = "E-02-03"; //SAML协议封装
}
