/*
 * Defines which mark actions an essay-correction result may contain and checks them. Each kind
 * fixes its allowed placements and whether its replacement must be visible text or an empty
 * string. KINDS and PLACEMENTS are built from the private enum when the class loads. validAction
 * checks a returned triple against those rules. modelInstructions renders the same rules as
 * instruction text, so the validation and the instructions cannot drift apart.
 */
package com.cyrotor.secretary.shared;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public final class EssayMarkProtocol {
    public static final Set<String> KINDS = Arrays.stream(Kind.values())
            .map(Enum::name)
            .collect(Collectors.toUnmodifiableSet());
    /**
     * The union over all kinds is ON, BEFORE and AFTER; it does not record which kind allows which
     * placement.
     */
    public static final Set<String> PLACEMENTS = Arrays.stream(Kind.values())
            .flatMap(kind -> kind.placements.stream())
            .collect(Collectors.toUnmodifiableSet());

    private enum Replacement {
        VISIBLE("可见字词或标点"),
        EMPTY("空字符串");

        private final String instruction;

        Replacement(String instruction) {
            this.instruction = instruction;
        }

        /**
         * VISIBLE needs at least one non-whitespace character, while EMPTY needs exactly the empty
         * string, so a single space fails both.
         */
        boolean accepts(String value) {
            return value != null && (this == VISIBLE ? !value.isBlank() : value.isEmpty());
        }
    }

    private enum Kind {
        CIRCLE_REPLACE(Set.of("ON"), Replacement.VISIBLE),
        INSERT(Set.of("BEFORE", "AFTER"), Replacement.VISIBLE),
        DELETE(Set.of("ON"), Replacement.EMPTY),
        STRAIGHT_UNDERLINE(Set.of("ON"), Replacement.EMPTY),
        WAVY_UNDERLINE(Set.of("ON"), Replacement.EMPTY);

        private final Set<String> placements;
        private final Replacement replacement;

        Kind(Set<String> placements, Replacement replacement) {
            this.placements = placements;
            this.replacement = replacement;
        }
    }

    public static boolean validAction(String kind, String placement, String replacement) {
        // Checking KINDS first means an unknown name returns false instead of making valueOf
        // throw.
        if (!KINDS.contains(kind)) {
            return false;
        }
        Kind rule = Kind.valueOf(kind);
        return rule.placements.contains(placement) && rule.replacement.accepts(replacement);
    }

    /**
     * Placements are sorted for a stable order: INSERT renders as placement=AFTER/BEFORE, and the
     * kinds appear in declaration order, joined with full-width semicolons.
     */
    public static String modelInstructions() {
        return Arrays.stream(Kind.values())
                .map(kind -> kind.name() + "：placement="
                        + kind.placements.stream().sorted().collect(Collectors.joining("/"))
                        + "，replacement=" + kind.replacement.instruction)
                .collect(Collectors.joining("；"))
                + "。删除原文字词必须使用 DELETE，不能使用 replacement 为空的 CIRCLE_REPLACE。"
                + "缩进、空行、换段等版式建议使用 category=FORMAT 的 comments，说明具体修改方式。";
    }

    private EssayMarkProtocol() {
    }
}
