/*
 * One entry of the home business list, filled by Gson in BusinessRepository.fetchBusinessList. The
 * id is a boxed Long, so it is null when the answer leaves it out.
 */
package com.peldero.gxmtv.model;

/**
 * 首页业务卡片数据。
 */
public class BusinessItem {
    private Long id;
    private String businessName;
    private String businessType;
    private String url;

    public Long getId() {
        return id;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getBusinessType() {
        return businessType;
    }

    public String getUrl() {
        return url;
    }
}
