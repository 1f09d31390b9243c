/*
 * Fixed set of submit types, each carrying the string that getName returns for reporting; the enum
 * constant and that string differ, e.g. ROLE_LEVELUP gives "levelUp".
 */
package com.belsano.helper;

/**
 * 区服角色提交类型，getName() 为上报服务器的 submit_type
 */
public enum NBServerRoleSubmitTypes {
    SELECT_SERVER("selectServer"),
    CREATE_ROLE("createRole"),
    SELECT_ROLE("selectRole"),
    ENTER_GAME("enterGame"),
    ROLE_LEVELUP("levelUp"),
    EXIT_GAME("exitGame");

    private final String name;

    NBServerRoleSubmitTypes(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
