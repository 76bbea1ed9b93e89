package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.Iterator;
import java.util.List;

/**
 * 한국어 키보드 클래스
 *
 */
public class KoreanKeyboard extends Keyboard {

	/*
	 * 한국어 자판, 영문 자판 여부
	 */
	private boolean koreanMode = false;
	private boolean englishMode = false;

	private boolean userMoumLayout;

	private SparseArray<Character> userMoumMap;

	/*
	 * 생성자(Constructor)
	 */
	public KoreanKeyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
	}

	/**
	 * 사용자 확장 키 뒤의 키들에 팝업 문자 목록을 차례로 지정한다.
	 * 목록의 개수가 대상 키 개수와 다르면 아무것도 하지 않는다.
	 */
	private void applyPopupLabels(List<Keyboard.Key> list, List<String> labels) {
		int labelCount = labels.size();
		int skipLimit = countUserExtensionKeys();
		int validKeys = countKeysBeforeDelete();
		// The labels must match, one for one, the keys between the user-extension keys and the
		// first key with code -67. For example, 2 extension keys and 30 keys before -67 need
		// exactly 28 labels. An empty list also leaves every key untouched.
		if (labelCount <= 0 || labelCount != validKeys - skipLimit)
			return;
		int index = 0;
		// The first skipLimit keys are skipped, on the basis that extension keys lead the key
		// list.
		for (int i = skipLimit; i < skipLimit + labelCount; i++, index++) {
			list.get(i).popupCharacters = labels.get(index);
			// An empty label gets no popup layout, so no empty popup opens for that key.
			if (TextUtils.isEmpty(list.get(i).popupCharacters)) {
				list.get(i).popupResId = 0;
			} else {
				list.get(i).popupResId = R.xml.kbd_popup_template;
			}
		}
	}

	/**
	 * 사용자 지정 모음이 있으면 해당 모음 키의 코드와 라벨을 바꾼다.
	 */
	@Override
	protected Key createKey(Resources res, KeyRow row, int x, int y,
							XmlResourceParser parser) {
		Key key = super.createKey(res, row, x, y, parser);
		// userMoumMap is created only when userMoumLayout is set, so this check also keeps the
		// lookup off a null map.
		if (userMoumLayout) {
			if (KerKeyboardService.userMoumOn && !TextUtils.isEmpty(KerKeyboardService.userMoumSetting)) {
				Character jamo = userMoumMap.get(key.getCode());
				if (jamo != null) {
					key.codes[0] = jamo.charValue();
					key.label = Character.toString(jamo.charValue());
				}
			}
		}
		return key;
	}

	/**
	 * 자판 너비 조정
	 */
	@Override
	public void initMetrics(Context context, int resId) {
		super.initMetrics(context, resId);

		final int width = context.getResources()
			.getDisplayMetrics().widthPixels;

		// 좌우 여백의 합
		final int horizontalPad = KerKeyboardService.paddingLeft + KerKeyboardService.paddingRight;

		final int horizontalPadLandscape = KerKeyboardService.paddingLeftLandscape + KerKeyboardService.paddingRightLandscape;

		// Each orientation uses its own padding sum. A sum of zero or less keeps the width from
		// super.initMetrics. For example, 1080 px with 40 + 40 padding gives 1000.
		if (KerKeyboardService.landscape) {
			// 보정되는 크기
			if (horizontalPadLandscape > 0) {
				setDisplayWidth(width - horizontalPadLandscape);
			}
		} else if (horizontalPad > 0) {
			// 보정되는 크기
			setDisplayWidth(width - horizontalPad);
		}

		// 한국어 자판인 경우
		if (resId == context.getResources().getIdentifier("korean", "xml",
				"com.vellalix.woongyee.ker")
				|| resId == context.getResources().getIdentifier("korean_danmoum",
				"xml", "com.vellalix.woongyee.ker")
				|| resId == context.getResources().getIdentifier("korean_dubeolsik",
				"xml", "com.vellalix.woongyee.ker")) {
			// Any of the three Korean layouts turns on popup labels and repeat keys in
			// parseKeyboard.
			koreanMode = true;

			if (resId == context.getResources().getIdentifier("korean", "xml",
					"com.vellalix.woongyee.ker")) {
				userMoumLayout = true;
				// 사용자 지정 모음으로 바꿀 원래 모음들
				final char[] origJamoArray = {'\u3157', '\u3153', '\u314f',
						'\u3163', '\u315c', '\u3161'};
				userMoumMap = new SparseArray<Character>();
				// Character i of userMoumSetting replaces origJamoArray[i], so only the first
				// userMoumSetting.length() vowels, at most six, are remapped.
				for (int i = 0; i < KerKeyboardService.userMoumSetting.length() && i < origJamoArray.length; i++) {
					userMoumMap.put(origJamoArray[i], KerKeyboardService.userMoumSetting.charAt(i));
				}
			}
		}
		if (resId == context.getResources().getIdentifier("english", "xml",
				"com.vellalix.woongyee.ker")) {
			this.englishMode = true;
		}
	} // initMetrics()

	@Override
	protected void parseKeyboard(XmlResourceParser parser, Resources res) {

		super.parseKeyboard(parser, res);

		if (KerKeyboardService.popupEditingEnabled) {
			if (koreanMode) {
				applyPopupLabels(getKeys(), KerKeyboardService.popupCharacters);

			}
			if (englishMode) {
				applyPopupLabels(getKeys(), KerKeyboardService.englishPopupCharacters);
			}
		}
		// (한국어 키보드) 반복기능사용중인 경우 반복키로 지정한 자판의 팝업텍스트 & 팝업다이얼로그 지우기
		if (koreanMode && KerKeyboardService.useLongpressRepeat) {
			// This runs after the popup labels, so a repeat key loses any popup that was just
			// assigned to it.
			String repeatKeys = KerKeyboardService.longpressRepeatKeys;
			List<Key> keys = getKeys();
			if (!TextUtils.isEmpty(repeatKeys)) {
				for (Key key : keys) {
					if (key.label == null) {
						continue;
					}
					// contains() matches the label as a substring, so a key whose label occurs
					// anywhere in longpressRepeatKeys becomes a repeat key.
					if (repeatKeys.contains(key.label)) {
						key.stickyFlag = true;
						key.popupCharacters = null;
						key.popupResId = 0;
					}
				}
			}
		}
	}

	@Override
	protected void readKeyboardAttributes(Resources res,
										  XmlResourceParser parser) {
		super.readKeyboardAttributes(res, parser);
		setCapsLocked(KerKeyboardService.capsLocked);

		// 자판 행 높이 지정
		if (KerKeyboardService.landscape) {
			setRowHeight(KerKeyboardService.keyHeightLandscape);
		} else {
			setRowHeight(KerKeyboardService.keyHeight);
		}
	}// readKeyboardAttributes()

	public int countUserExtensionKeys() {
		int count = 0;
		for (Key key : getKeys()) {
			if (key.userExtension)
				count++;
		}
		return count;
	}

	// 코드가 -67인 키 앞에 있는 키의 개수
	public int countKeysBeforeDelete() {
		Iterator<Key> iterator = getKeys().iterator();
		int count = 0;
		// If no key has code -67, every key is counted.
		while (iterator.hasNext() && iterator.next().getCode() != -67) {
			count++;
		}
		return count;
	}
}
