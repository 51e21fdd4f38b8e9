/*
 * Stand-in for com.kakao.message.template.ButtonObject of Kakao's old Android SDK (v1, served by no
 * package registry): a button under a feed message.
 */
package com.kakao.message.template;

public class ButtonObject {
    private final String title;
    private final LinkObject link;

    public ButtonObject(String title, LinkObject link) {
        this.title = title;
        this.link = link;
    }
}
