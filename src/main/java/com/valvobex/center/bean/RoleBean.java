/*
 * Immutable holder for the role the account center currently reports: data type, server id and
 * role id are set only in the constructor and are exposed only through getters.
 */
package com.valvobex.center.bean;

/**
 * 账号中心当前角色：区服、角色和上报类型
 */
public class RoleBean {
    private int dataType; // 2 创建角色
    private String serverId;
    private String roleId;

    public RoleBean(int dataType, String serverId, String roleId) {
        this.dataType = dataType;
        this.serverId = serverId;
        this.roleId = roleId;
    }

    public int getDataType() {
        return dataType;
    }

    public String getServerId() {
        return serverId;
    }

    public String getRoleId() {
        return roleId;
    }
}
