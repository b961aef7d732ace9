package com.gardatia.tags;

import java.util.List;

/** One EMV data element: its tag number, name, description, parent templates, source and uses. */
public final class EmvTag {
    public enum Source { TERMINAL, CARD }

    public enum TagUsage { GENERAL, CARD_RESPONSE, TRANSACTION_PARAMS, DATA_EXCHANGE }

    public final int tag;
    public final String name;
    public final String description;
    public final List<Integer> templates;
    public final Source source;
    public final List<TagUsage> usages;

    public EmvTag(int tag, String name, String description, List<Integer> templates, Source source, List<TagUsage> usages) {
        this.tag = tag;
        this.name = name;
        this.description = description;
        this.templates = templates;
        this.source = source;
        this.usages = usages;
    }
}
