package com.fenrora.res;

/**
 * Filled by CoverParser from one style tag; absent attributes stay 0 or null. Size and padding
 * fields hold the number before "%", or 0 if the value has no "%".
 */
public class CoverInfo{
	int id;
	int maxColumns;			//	封面图的最大字符列数
	int maxRows;          //	封面图的最大字符行数
	int sizeFontName;     //字体名大小
	int sizeFontAuthor;   //作者名字体
	String aligmentName;   //字体名对齐方式
	String aligmentAuthor; //作者名对齐方式
	String orientation;   //文字方向
	
	int paddingTop;     //	绑定区域距离封面顶端的距离
	int paddingBottom;   //绑定区域距离封面底端的距离
	int paddingLeft;     //	绑定区域距离封面左方的距离
	int paddingRight;    //	绑定区域距离封面右方的距离
	
	int  colorName;        //绑定到封面上的名字颜色
	int  colorAuthor;      //绑定到封面上的作者颜色
	int  widthShadowName;   //	绑定到封面上的字体阴影宽
	int  widthShadowAuthor; //	绑定到封面上的作者阴影宽
	int  angleShadowName;   //	绑定到封面上的名字阴影角度
	int  angleShadowAuthor;  //绑定到封面上的作者阴影角度
	int  colorShadowName;    //	绑定到封面上的字体阴影颜色
	int  colorShadowAuthor;  //	绑定到封面上的作者阴影颜色
	/**
	 * Entry name resolved under the density folder of the cover zip.
	 */
	String  src;           //绑定的封面图
}
