/*
 * Pure index arithmetic that links a row of home cards to four tabs and picks focus targets during
 * navigation. Cards and tabs map onto each other in proportion: the center of an index in one
 * range is scaled onto the other, and tabs are clamped into 0..3. The ACT_ constants name the
 * focus moves that upFromCard and downFromCard return.
 */
package com.pelrotec.livetv.data;

public final class HomeNav {
    private HomeNav() {}

    public static final int TAB_HOME = 0;
    public static final int TAB_LIST = 1;
    public static final int TAB_FAV = 2;
    public static final int TAB_SET = 3;
    public static final int TAB_COUNT = 4;

    public static final int FROM_CARD = 0;
    public static final int FROM_NAV = -1;
    public static final int FROM_NOWHERE = -2;

    public static final int NONE = -1;

    public static final int ACT_CARD_MOVE = 1;
    public static final int ACT_TO_TAB = 2;
    public static final int ACT_TO_RECENT = 3;
    public static final int ACT_TO_CARD = 4;
    public static final int ACT_STAY = 5;

    public static int tabForCard(int card, int cardCount) {
        if (cardCount <= 0) return NONE;
        if (card < 0 || card >= cardCount) return NONE;
        // The card's center is scaled onto the tabs. With 6 cards, card 2 gives 2.5/6*4 = 1.67, so
        // tab 1; card 5 gives 3.67, so tab 3.
        int t = (int) Math.floor((card + 0.5) / cardCount * TAB_COUNT);
        return clampTab(t);
    }

    public static int cardForTab(int tab, int cardCount) {
        if (cardCount <= 0) return NONE;
        // With 6 cards, tab 1 gives 1.5/4*6 = 2.25, so card 2. With 2 cards, tab 3 gives 1.75, so
        // card 1.
        int i = (int) Math.floor((clampTab(tab) + 0.5) / TAB_COUNT * cardCount);
        if (i < 0) i = 0;
        if (i > cardCount - 1) i = cardCount - 1;
        return i;
    }

    public static int navToReturnTo(int tab) {
        return clampTab(tab);
    }

    /**
     * On the home tab the remembered card is used if it is in range, otherwise card 0; any other
     * tab uses cardForTab.
     */
    public static int enterHomeTarget(int lastTab, int cardCount, int memCard) {
        if (cardCount <= 0) return NONE;
        int t = clampTab(lastTab);
        if (t == TAB_HOME) {
            if (memCard >= 0 && memCard < cardCount) return memCard;
            return 0;
        }
        return cardForTab(t, cardCount);
    }

    public static String describe(int card, int cardCount, int tab) {
        // Card and tab are shown one-based, so card 0 of 6 reads "#1/6".
        return "卡片#" + (card + 1) + "/" + cardCount
                + " → Tab#" + (tab + 1) + "/" + TAB_COUNT + "（" + tabName(tab) + "）";
    }

    public static String tabName(int tab) {
        switch (clampTab(tab)) {
            case TAB_HOME: return "首页";
            case TAB_LIST: return "频道列表";
            case TAB_FAV: return "收藏";
            default: return "设置";
        }
    }

    /**
     * A negative prev means there is no card to return to; a too-large index clamps to the last
     * card.
     */
    public static int cardToReturnTo(int prev, int cardCount) {
        if (cardCount <= 0) return NONE;
        if (prev < 0) return NONE;
        if (prev >= cardCount) return cardCount - 1;
        return prev;
    }

    public static int clampTab(int t) {
        if (t < TAB_HOME) return TAB_HOME;
        if (t > TAB_SET) return TAB_SET;
        return t;
    }

    /**
     * If the card can move, it moves; otherwise focus goes to the recent button when it is below,
     * or stays put.
     */
    public static int downFromCard(boolean cardMayMove, boolean btnRecentBelow) {
        if (cardMayMove) return ACT_CARD_MOVE;
        return btnRecentBelow ? ACT_TO_RECENT : ACT_STAY;
    }

    public static int upFromCard(boolean cardMayMove) {
        return cardMayMove ? ACT_CARD_MOVE : ACT_TO_TAB;
    }
}
