/*
 * Maps primary-school grades one to six to a numeric value, a display label and grade-specific
 * essay criteria text. require turns an incoming number into the matching constant, so callers
 * work with the enum rather than raw integers.
 */
package com.cyrotor.secretary.shared;

public enum EssayGrade {
    ONE(1, "一年级", "以写清一句话或几句话为主，关注常用字、基本标点和表达完整，不要求完整作文结构或修辞。"),
    TWO(2, "二年级", "以连贯写清一件小事或一段观察为主，关注句意、先后顺序和基本标点，不强求复杂结构或华丽词语。"),
    THREE(3, "三年级", "语句通顺、没有确定的错别字、事情说清楚、有侧重点即可。按时间顺序不等于流水账；仅在主次不分、重点一笔带过时建议补充具体动作或感受，不强求修辞或升华。"),
    FOUR(4, "四年级", "关注内容清楚、顺序合理、段落衔接与重点细节，建议紧扣原文，不强求成人化表达或固定首尾照应。"),
    FIVE(5, "五年级", "关注中心、材料取舍、详略和具体表达，检查段落衔接与叙述逻辑，认可真实感受，不堆砌修辞或套用范文。"),
    SIX(6, "六年级", "关注中心明确、结构完整、详略得当、衔接自然及具体真切的表达，针对原文提出可执行建议，不以成人文章标准要求学生。");

    private final int value;
    private final String label;
    private final String criteria;

    EssayGrade(int value, String label, String criteria) {
        this.value = value;
        this.label = label;
        this.criteria = criteria;
    }

    public int value() {
        return value;
    }

    public String label() {
        return label;
    }

    public String criteria() {
        return criteria;
    }

    /**
     * Scans all six constants in order; null or any number outside 1 to 6, such as 0 or 7, throws
     * IllegalArgumentException instead of returning null.
     */
    public static EssayGrade require(Integer value) {
        for (EssayGrade grade : values()) {
            if (value != null && grade.value == value) {
                return grade;
            }
        }
        throw new IllegalArgumentException("请选择小学一年级至六年级");
    }
}
