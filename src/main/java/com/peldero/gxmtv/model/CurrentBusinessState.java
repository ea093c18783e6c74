/*
 * Holds the ids of the current business, equipment set and carousel plan, each as a nullable
 * value.
 */
package com.peldero.gxmtv.model;

/**
 * 当前业务状态：业务 / 设备集 / 轮播方案 ID。
 */
public class CurrentBusinessState {
    private Long businessId;
    private Long equipmentSetId;
    private Long carouselId;

    public Long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
    }

    public Long getEquipmentSetId() {
        return equipmentSetId;
    }

    public void setEquipmentSetId(Long equipmentSetId) {
        this.equipmentSetId = equipmentSetId;
    }

    public Long getCarouselId() {
        return carouselId;
    }

    public void setCarouselId(Long carouselId) {
        this.carouselId = carouselId;
    }

    /**
     * Only a positive business id counts, so null, zero or a negative id means no business is
     * selected.
     */
    public boolean hasBusiness() {
        return businessId != null && businessId > 0;
    }
}
