/*
 * Turns a stream of character codes, fed one per call, into precomposed Hangul syllables using a
 * state machine with idle, initial, medial, final and reset states. Codes 12593–12622 count as
 * consonants and 12623–12643 as vowels. The buffer holds the syllable being built as its initial,
 * medial and final codes, and each step is reported through one shared three-slot output array.
 * combineVowel, combineFinal and splitFinal merge and break apart vowels and final clusters, while
 * the three index methods and compose turn the buffer into a syllable code. Several branches read
 * static flags of KerKeyboardService and MainKeyboardView, so the same keys can compose
 * differently depending on settings and double taps.
 */
package com.vellalix.woongyee.hangul;

import java.util.Arrays;

public class HangulComposer {
    private String tag = HangulComposer.class.getSimpleName();
    /**
     * STATE_IDLE is only the starting state; reset() moves to STATE_RESET instead, where the next
     * letter is reported with action 2 rather than 0.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_INITIAL = 1;
    private final int STATE_MEDIAL = 2;
    private final int STATE_FINAL = 3;
    private final int STATE_RESET = 4;
    private int state = STATE_IDLE;
    /**
     * Slots are the initial, medial and final codes of the syllable under composition, with 0
     * meaning empty; restore and getBuffer work on this same array.
     */
    private int buffer[] = {0, 0, 0};
    /**
     * feed returns this very array on every call, so a caller must read output[0] (current code),
     * output[1] (action) and output[2] (finished previous syllable, or 0) before feeding again.
     */
    private int output[] = {0, 0, 0};
    /**
     * Static, so it is shared by every composer instance. It is set when a doubled final is typed
     * after a vowel and cleared on the next initial-only key or vowel; isAllowedPair uses it to
     * move that doubled final whole into the next syllable.
     */
    public static boolean lastWasDouble;
    /**
     * Recomputed at the top of every feed; combineFinal merges a repeated consonant into a doubled
     * final only when this or a double tap holds.
     */
    private boolean canCompose;
    /**
     * Set when a consonant follows a vowel during a fast-typing double tap, and cleared in the
     * initial state; while true, isAllowedPair does not carry 12594 or 12614 whole.
     */
    private boolean finalTypedFast;

    /**
     * True only when the same consonant is typed twice and it is one of five codes, in which case
     * feed replaces the held initial with the code one above it. The swipe setting turns this off,
     * and the timeout setting additionally requires a double tap.
     */
    private boolean isRepeatable(int i, int j) {
        if (i == j && (j == 12593 || j == 12599 || j == 12610 || j == 12613 || j == 12616)) {
            if (KerKeyboardService.swipeSsangjaumOn) {
                return false;
            }
            if (KerKeyboardService.timeoutChoseongSsangjaum) {
                return MainKeyboardView.isDoubleTap;
            }
            return true;
        }
        return false;
    }

    /**
     * When a vowel follows a syllable whose final is i, decides whether i moves whole to the next
     * syllable (true) or is split by splitFinal (false). The doubled codes 12594 and 12614 move
     * whole only after lastWasDouble, or when neither canCompose nor finalTypedFast holds; any
     * code not listed returns false.
     */
    private boolean isAllowedPair(int i, int j) {
        switch (i) {
            case 12594:
                if (lastWasDouble) {
                    return true;
                }
                if (!canCompose && !finalTypedFast)
                    return true;
                else
                    return false;

            case 12615:
            case 12616:
            case 12617:
            case 12618:
            case 12619:
            case 12620:
            case 12621:
            case 12622:
            case 12610:
            case 12611:
            case 12613:
            case 12599:
            case 12600:
            case 12601:
                return true;

            case 12614:
                if (lastWasDouble) {
                    return true;
                }
                if ((!canCompose && !finalTypedFast))
                    return true;
                else
                    return false;
            case 12596:
                return true;
            case 12593:
                return true;
            case 12609:
                return true;
        }
        return false;
    }

    /**
     * Returns the merged vowel for the pair, or 0 when the pair has no merge, including whenever i
     * is below the vowel range. For example, (12631, 12623) gives 12632, and a repeated 12623
     * gives 12625.
     */
    private int combineVowel(int i, int j) {
        if (i >= 12623) {
            if (i == 12631 && j == 12623) {
                return 12632;
            } else if (i == 12631 && j == 12624) {
                return 12633;
            } else if (i == 12631 && j == 12643) {
                return 12634;
            } else if (i == 12636 && j == 12627) {
                return 12637;
            } else if (i == 12636 && j == 12628) {
                return 12638;
            } else if (i == 12636 && j == 12643) {
                return 12639;
            } else if (i == 12623 && j == 12643) {
                return 12624;
            } else if (i == 12625 && j == 12643) {
                return 12626;
            } else if (i == 12627 && j == 12643) {
                return 12628;
            } else if (i == 12629 && j == 12643) {
                return 12630;
            } else if (i == 12632 && j == 12643) {
                return 12633;
            } else if (i == 12637 && j == 12643) {
                return 12638;
            } else if (i == 12641 && j == 12643) {
                return 12642;
            } else if (i == 12623 && j == 12623) {
                return 12625;
            } else if (i == 12627 && j == 12627) {
                return 12629;
            } else if (i == 12631 && j == 12631) {
                return 12635;
            } else if (i == 12636 && j == 12636) {
                return 12640;
            } else if (i == 12628 && j == 12628) {
                return 12630;
            } else if (i == 12624 && j == 12624) {
                return 12626;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    private void setOutput(int current, int action, int previous) {
        output[0] = current;
        output[1] = action;
        output[2] = previous;
    }

    /**
     * Merges the current final i with a new consonant j into a cluster code, or returns 0; for
     * example, (12601, 12593) gives 12602. A repeated 12593 or 12613 merges only when canCompose
     * holds or the key was double-tapped, otherwise it falls through to 0.
     */
    private int combineFinal(int i, int j) {
        if (i == 12593 && j == 12593) {
            if (canCompose || MainKeyboardView.isDoubleTap) {
                return 12594;
            }
        } else if (i == 12593 && j == 12613) {
            return 12595;
        } else if (i == 12596 && j == 12616) {
            return 12597;
        } else if (i == 12596 && j == 12622) {
            return 12598;
        } else if (i == 12601 && j == 12593) {
            return 12602;
        } else if (i == 12601 && j == 12609) {
            return 12603;
        } else if (i == 12601 && j == 12610) {
            return 12604;
        } else if (i == 12601 && j == 12613) {
            return 12605;
        } else if (i == 12601 && j == 12620) {
            return 12606;
        } else if (i == 12601 && j == 12621) {
            return 12607;
        } else if (i == 12601 && j == 12622) {
            return 12608;
        } else if (i == 12610 && j == 12613) {
            return 12612;
        } else if (i == 12613 && j == 12613) {
            if (canCompose || MainKeyboardView.isDoubleTap) {
                return 12614;
            }
        }
        return 0;
    }

    private boolean isInitialConsonant(int i) {
        return ((12593 <= i) && (i <= 12622));
    }

    private boolean isVowel(int i) {
        return ((12623 <= i) && (i <= 12643));
    }

    /**
     * Inverse of combineFinal: returns the two codes a cluster was built from, so 12595 becomes
     * {12593, 12613}. For any code combineFinal cannot produce, it returns {0, 0}.
     */
    private int[] splitFinal(int i) {
        int[] halves = {0, 0};
        switch (i) {
            case 12594:
                halves[0] = 12593;
                halves[1] = 12593;
                break;

            case 12595:
                halves[0] = 12593;
                halves[1] = 12613;
                break;

            case 12597:
                halves[0] = 12596;
                halves[1] = 12616;
                break;

            case 12598:
                halves[0] = 12596;
                halves[1] = 12622;
                break;

            case 12602:
                halves[0] = 12601;
                halves[1] = 12593;
                break;

            case 12603:
                halves[0] = 12601;
                halves[1] = 12609;
                break;

            case 12604:
                halves[0] = 12601;
                halves[1] = 12610;
                break;

            case 12605:
                halves[0] = 12601;
                halves[1] = 12613;
                break;

            case 12606:
                halves[0] = 12601;
                halves[1] = 12620;
                break;

            case 12607:
                halves[0] = 12601;
                halves[1] = 12621;
                break;

            case 12608:
                halves[0] = 12601;
                halves[1] = 12622;
                break;

            case 12612:
                halves[0] = 12610;
                halves[1] = 12613;
                break;

            case 12614:
                halves[0] = 12613;
                halves[1] = 12613;
                break;
        }
        return halves;
    }

    // Builds a precomposed Hangul syllable from initial, medial and final indices.
    public int compose(int initialIndex, int medialIndex, int finalIndex) {
        // This is the Unicode syllable formula based at 44032 (0xAC00), with 21 medials and 28
        // (0x1c) finals per initial. For example, indices (1, 2, 3) give 44032 + 588 + 56 + 3 =
        // 44679, and a final index of 0 means no final.
        return 44032 + initialIndex * 0x1c * 21 + medialIndex * 0x1c + finalIndex;
    }

    /**
     * Empties the buffer and enters STATE_RESET, so the next letter opens a new syllable reported
     * with action 2; it also clears the service's composing flag.
     */
    public void reset() {
        Arrays.fill(buffer, 0);
        state = STATE_RESET;
        KerKeyboardService.composing = false;
    }

    /**
     * Advances the machine by one code and returns output. Action 0 means output[0] is the updated
     * syllable still being composed. Action 1 follows a code that is neither consonant nor vowel,
     * after a reset. Action 2 starts a new syllable with output[0]. Action 3 hands back the closed
     * previous syllable in output[2] and starts output[0].
     */
    public int[] feed(int i) {
        int j;
        canCompose = !KerKeyboardService.swipeSsangjaumOn && KerKeyboardService.tearOffIntelligent;
        switch (state) {
            case STATE_IDLE:
                if (isInitialConsonant(i)) {
                    buffer[0] = i;
                    setOutput(i, 0, 0);
                    state = STATE_INITIAL;
                } else if (isVowel(i)) {
                    buffer[1] = i;
                    setOutput(i, 0, 0);
                    state = STATE_MEDIAL;
                } else {
                    reset();
                    setOutput(i, 1, 0);
                }
                break;

            case STATE_INITIAL:
                j = buffer[0];
                // Both flags are cleared on each key while only an initial is held, so they only
                // ever describe the final of the syllable now being built.
                finalTypedFast = false;
                lastWasDouble = false;

                if (isInitialConsonant(i)) {
                    // A repeatable repeat upgrades the held initial in place, so 12593 typed twice
                    // becomes 12594, reported with action 0.
                    if (isRepeatable(j, i)) {
                        buffer[0] = i + 1;
                        setOutput(buffer[0], 0, 0);
                        break;
                    }
                    // A different consonant cannot join the initial, so the held one stays as
                    // typed and the new one starts a syllable with action 2.
                    reset();
                    buffer[0] = i;
                    state = STATE_INITIAL;
                    setOutput(i, 2, 0);
                } else if (isVowel(i)) {
                    buffer[1] = i;
                    // For example, 12593 then 12623 give initial index 0 and medial index 0, which
                    // compose to 44032.
                    setOutput(compose(toInitialIndex(buffer[0]), toMedialIndex(buffer[1]), 0), 0, 0);
                    state = STATE_MEDIAL;
                } else {
                    reset();
                    setOutput(i, 1, 0);
                }
                break;

            case STATE_MEDIAL:
                // A vowel that merges with the held vowel updates in place. A vowel-only syllable
                // (buffer[0] == 0) shows just the merged vowel code, because compose needs an
                // initial.
                j = buffer[1];
                if (!isInitialConsonant(i)) {
                    if (isVowel(i)) {
                        j = combineVowel(j, i);
                        if (j != 0) {
                            buffer[1] = j;
                            if (buffer[0] == 0)
                                j = buffer[1];
                            else
                                j = compose(toInitialIndex(buffer[0]), toMedialIndex(buffer[1]), 0);
                            setOutput(j, 0, 0);
                        } else {
                            // An unmergeable vowel leaves the old syllable as it is and starts a
                            // new syllable without an initial.
                            reset();
                            buffer[1] = i;
                            state = STATE_MEDIAL;
                            setOutput(i, 2, 0);
                        }
                    } else {
                        reset();
                        setOutput(i, 1, 0);
                    }
                    break;
                }
                finalTypedFast = (KerKeyboardService.tearOffFastTyping && MainKeyboardView.isDoubleTap);
                // Without an initial, a consonant cannot become a final, so it starts the next
                // syllable instead.
                if (buffer[0] == 0) {
                    reset();
                    buffer[0] = i;
                    state = STATE_INITIAL;
                    setOutput(i, 2, 0);
                    break;
                }

                // These three codes are never stored as finals: the current syllable is closed
                // into output[2] and the consonant opens the next syllable with action 3.
                if (i == 12600 ||  i == 12611 ||  i == 12617) {
                    j = compose(toInitialIndex(buffer[0]), toMedialIndex(buffer[1]), 0);

                    reset();
                    buffer[0] = i;
                    setOutput(i, 3, j);
                    state = STATE_INITIAL;
                    break;
                }

                if (i == 12594 || i == 12614) {
                    lastWasDouble = true;
                }
                // Any other consonant becomes the final; for example, adding 12593 (final index 1)
                // to 44032 gives 44033.
                buffer[2] = i;
                setOutput(compose(toInitialIndex(buffer[0]), toMedialIndex(buffer[1]), toFinalIndex(buffer[2])), 0, 0);
                state = STATE_FINAL;
                break;

            case STATE_FINAL:
                // A consonant either extends the final into a cluster or closes the syllable and
                // starts a new one. A vowel takes the final, or its second half, as the initial of
                // the next syllable.
                j = buffer[2];
                if (isInitialConsonant(i)) {
                    int cluster = combineFinal(j, i);
                    boolean cannotCompose = !canCompose;
                    if (j == i && (i == 12599 || i == 12610 || i == 12616)) {
                        // Only with composing off and a double tap does the repeated final become
                        // the next code as a new initial, with the syllable closed without its
                        // final in output[2].
                        if (cannotCompose && MainKeyboardView.isDoubleTap) {
                            int previousSyllable = compose(toInitialIndex(buffer[0]), toMedialIndex(buffer[1]), 0);
                            reset();
                            buffer[0] = i + 1;
                            setOutput(buffer[0], 3, previousSyllable);
                            state = STATE_INITIAL;
                        } else {
                            reset();
                            buffer[0] = i;
                            state = STATE_INITIAL;
                            setOutput(i, 2, 0);
                        }
                    } else if (cluster != 0) {
                        // Merged cluster, such as 12601 plus 12593 becoming 12602, replaces the
                        // final and the syllable updates in place.
                        buffer[2] = cluster;
                        j = compose(toInitialIndex(buffer[0]), toMedialIndex(buffer[1]), toFinalIndex(buffer[2]));
                        setOutput(j, 0, 0);
                    } else if ((j == 12595 && i == 12613) ||
                            (j == 12597 && i == 12616) ||
                            (j == 12602 && i == 12593) ||
                            (j == 12604 && i == 12610) ||
                            (j == 12605 && i == 12613) ||
                            (j == 12612 && i == 12613)) {
                        // Each pair repeats the second half of the current cluster. With a double
                        // tap and composing off, the first half stays as the final of the closed
                        // syllable and the next code becomes the new initial. For example, final
                        // 12595 plus 12613 closes with final 12593 and starts 12614.
                        if (cannotCompose && MainKeyboardView.isDoubleTap) {
                            int halves[] = splitFinal(j);
                            int previousSyllable = compose(toInitialIndex(buffer[0]), toMedialIndex(buffer[1]), toFinalIndex(halves[0]));
                            reset();
                            buffer[0] = i + 1;
                            setOutput(buffer[0], 3, previousSyllable);
                            state = STATE_INITIAL;
                        } else {
                            reset();
                            buffer[0] = i;
                            state = STATE_INITIAL;
                            setOutput(i, 2, 0);
                        }
                    } else if ((j == 12594 && i == 12593) || (j == 12614 && i == 12613)) {
                        reset();
                        buffer[0] = i;
                        state = STATE_INITIAL;
                        setOutput(i, 2, 0);
                    } else {
                        reset();
                        buffer[0] = i;
                        state = STATE_INITIAL;
                        setOutput(i, 2, 0);
                    }
                } else if (isVowel(i)) {
                    // For example, final 12593 followed by a vowel moves 12593 whole: output[2]
                    // gets the syllable without a final, and 12593 with the vowel becomes the
                    // current syllable.
                    if (isAllowedPair(j, i)) {
                        int previousSyllable = compose(toInitialIndex(buffer[0]), toMedialIndex(buffer[1]), 0);
                        reset();
                        buffer[0] = j;
                        buffer[1] = i;
                        j = compose(toInitialIndex(buffer[0]), toMedialIndex(buffer[1]), 0);
                        setOutput(j, 3, previousSyllable);
                    } else {
                        // A cluster keeps its first half as the final of the closed syllable and
                        // gives its second half as the new initial, so 12595 splits into 12593
                        // kept and 12613 moved.
                        int[] halves = splitFinal(j);
                        int previousSyllable = compose(toInitialIndex(buffer[0]), toMedialIndex(buffer[1]), toFinalIndex(halves[0]));
                        reset();
                        buffer[0] = halves[1];
                        buffer[1] = i;
                        j = compose(toInitialIndex(buffer[0]), toMedialIndex(buffer[1]), 0);
                        setOutput(j, 3, previousSyllable);
                    }
                    state = STATE_MEDIAL;
                    // Cleared because any doubled final has now left this syllable.
                    lastWasDouble = false;
                } else {
                    reset();
                    setOutput(i, 1, 0);
                }
                break;

            case STATE_RESET:
                // After a reset, the first letter starts fresh and is reported with action 2, so
                // the caller treats it as a new syllable rather than a change to the old one.
                Arrays.fill(buffer, 0);
                if (isInitialConsonant(i)) {
                    buffer[0] = i;
                    setOutput(i, 2, 0);
                    state = STATE_INITIAL;
                } else if (isVowel(i)) {
                    buffer[1] = i;
                    setOutput(i, 2, 0);
                    state = STATE_MEDIAL;
                } else {
                    reset();
                    setOutput(i, 1, 0);
                }
                break;

            default:
                reset();
                setOutput(i, 1, 0);
                break;
        }

        return output;
    }

    /**
     * Maps a consonant code to final index 1–27 by subtracting an offset that grows by one past
     * each of 12600, 12611 and 12617. So 12593 maps to 1, 12601 to 8, 12612 to 18 and 12622 to 27;
     * codes outside the consonant range give -1.
     */
    public int toFinalIndex(int i) {
        if (12593 <= i && i <= 12599) {
            i = i - 12593 + 1;
        } else if (i == 12600) {
            return i;
        } else if (12601 <= i && i <= 12610) {
            i = i - 12593 + 1 - 1;
        } else if (i == 12611) {
            return i;
        } else if (12612 <= i && i <= 12616) {
            i = i - 12593 + 1 - 1 - 1;
        } else if (i == 12617) {
            return i;
        } else if (12618 <= i && i <= 12622) {
            i = i - 12593 + 1 - 1 - 1 - 1;
        } else {
            i = -1;
        }
        return i;
    }

    /**
     * Maps consonant codes to initial indices 0–18 with offsets that step past cluster codes from
     * combineFinal, except 12594 and 12614. So 12593 maps to 0, 12596 to 2, 12599 to 3, 12609 to 6
     * and 12622 to 18; codes outside the consonant range give -1.
     */
    public int toInitialIndex(int i) {
        if (12593 <= i && i <= 12594) {
            i = i - 12593;
        } else if (i == 12595) {
            return i;
        } else if (i == 12596) {
            i = i - 12593 - 1;
        } else if (12597 <= i && i <= 12598) {
            return i;
        } else if (12599 <= i && i <= 12601) {
            i = i - 12593 - 1 - 2;
        } else if (12602 <= i && i <= 12608) {
            return i;
        } else if (12609 <= i && i <= 12611) {
            i = i - 12593 - 1 - 2 - 7;
        } else if (i == 12612) {
            return i;
        } else if (12613 <= i && i <= 12622) {
            i = i - 12593 - 1 - 2 - 7 - 1;
        } else {
            i = -1;
        }
        return i;
    }

    public int toMedialIndex(int i) {
        // Vowels 12623–12643 map to 0–20; there is no range check, so any other code yields an
        // index outside that range.
        return i - 12623;
    }

    /**
     * Reloads a syllable's three codes and picks the state from the last filled slot. Any final
     * gives STATE_FINAL, otherwise a medial gives STATE_MEDIAL, otherwise an initial gives
     * STATE_INITIAL, and all zeros give STATE_RESET. output and the flags are left as they were.
     */
    public void restore(int initial, int medial, int finalCode) {
        buffer[0] = initial;
        buffer[1] = medial;
        buffer[2] = finalCode;
        if (buffer[2] != 0)
            state = STATE_FINAL;
        else if (buffer[1] != 0 && buffer[2] == 0)
            state = STATE_MEDIAL;
        else if (buffer[0] != 0 && buffer[1] == 0 && buffer[2] == 0)
            state = STATE_INITIAL;
        else
            state = STATE_RESET;
    }

    public int[] getBuffer() {
        // This is the live array, not a copy, so writing to it changes what the next feed
        // composes.
        return buffer;
    }
}
