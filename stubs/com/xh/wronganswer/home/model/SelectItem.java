// Stand-in for the wrong-answer module's filter choice (com.xh.wronganswer.home.model): the text
// shown and the id it stands for (empty for "all").
package com.xh.wronganswer.home.model;

import androidx.annotation.NonNull;

public class SelectItem {

    @NonNull
    private final String name;
    @NonNull
    private final String id;

    public SelectItem(@NonNull String name, @NonNull String id) {
        this.name = name;
        this.id = id;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getId() {
        return id;
    }
}
