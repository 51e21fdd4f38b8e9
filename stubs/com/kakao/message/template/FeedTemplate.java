/*
 * Stand-in for com.kakao.message.template.FeedTemplate of Kakao's old Android SDK (v1, served by no
 * package registry): a feed message (content plus buttons).
 */
package com.kakao.message.template;

import java.util.ArrayList;
import java.util.List;

public class FeedTemplate extends TemplateParams {
    private final ContentObject content;
    private final List<ButtonObject> buttons;

    private FeedTemplate(Builder builder) {
        content = builder.content;
        buttons = builder.buttons;
    }

    public static Builder newBuilder(ContentObject content) {
        return new Builder(content);
    }

    /** The title, then the web link of the content when it has one. */
    @Override
    public String toText() {
        StringBuilder text = new StringBuilder(content.getTitle() == null ? "" : content.getTitle());
        LinkObject link = content.getLink();
        if (link != null) {
            String url = link.getMobileWebUrl() != null ? link.getMobileWebUrl() : link.getWebUrl();
            if (url != null) {
                text.append('\n').append(url);
            }
        }
        return text.toString();
    }

    public static class Builder {
        private final ContentObject content;
        private final List<ButtonObject> buttons = new ArrayList<ButtonObject>();

        Builder(ContentObject content) {
            this.content = content;
        }

        public Builder addButton(ButtonObject button) {
            buttons.add(button);
            return this;
        }

        public FeedTemplate build() {
            return new FeedTemplate(this);
        }
    }
}
