/*
 * Six int constants, STATE_ONE to STATE_SIX, valued one through six.
 */
package com.fenrora.adisk;

//上传状态常量
public interface UploadStatus {
	int STATE_ONE=1;
	int STATE_TWO=2;
	int STATE_THREE=3;
	int STATE_FOUR=4;
	int STATE_FIVE=5;
	int STATE_SIX=6;
}
