package com.belsano.main;

/**
 * 账号(passport)服务相关常量
 */
class PassportConst {

    /**
     * 账号服务 host。账号服务与接口服务同域，没有单独的配置项；BELSANOApplication 先载入配置，
     * 本类首次被用到时才取 ConstNB.API_HOST，所以它跟随配置。
     */
    protected static String SDK_HOST = ConstNB.API_HOST;
}
