/*
 * Stand-in for com.kakao.message.template.TemplateParams of Kakao's old Android SDK (v1, served by
 * no package registry): a message template KakaoLinkService sends.
 */
package com.kakao.message.template;

public abstract class TemplateParams {
    /** The message as plain text: what is shared. */
    public abstract String toText();
}
