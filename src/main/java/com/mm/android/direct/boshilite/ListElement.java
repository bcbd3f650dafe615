/*
 * Data holder for one node of a tree list: its ids and name, its parent link and level, its
 * expanded and visible flags, and int status fields for online, favorite, group and PTZ.
 */
package com.mm.android.direct.boshilite;

//树形结构中的一条结点数据
public class ListElement{
	
	/**
	 * Public and set by no constructor or setter here, so it stays 0 until code writes the field
	 * directly.
	 */
	public int previewNum;	//号码
	private int id;			//控件编号
	private int num;		//窗口编号
	private String name;	//名字
	private boolean mhasParent; //父级
	private boolean mhasChild;	//子级
	private int parent;	//父级
	private String parentName; //父级名称
	private int level; //级别
	private boolean expanded; //是否展开
	private boolean isShow;	 //是否显示
	private String filePath;
	/**
	 * Stored as an int rather than a boolean, like isFavorite and isPTZ.
	 */
	private int isOnline;  //视频是否在线
	private int isFavorite;
	private int groupId;
	private int isPTZ;
	
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isMhasParent() {
		return mhasParent;
	}
	public boolean isMhasChild() {
		return mhasChild;
	}
	
	public int getLevel() {
		return level;
	}
	public boolean isExpanded() {
		return expanded;
	}
	public int getId() {
		return id;
	}
	public int getNum() {
		return num;
	}
	public String getName() {
		return name;
	}
	public int getParent() {
		return parent;
	}
	public String getParentName() {
		return parentName;
	}
	public int getIsFavorite() {
		return isFavorite;
	}
    public int getGroupId() {
		return groupId;
	}
	public boolean isShow() {
		return isShow;
	}
	
	public int getIsOnline() {
		return isOnline;
	}
	
	/**
	 * Named like a boolean getter but returns the stored int.
	 */
	public int isPTZ() {
		return isPTZ;
	}
	
	/**
	 * Sets every field except isShow, filePath and previewNum, which keep false, null and 0 until
	 * their setters or direct writes change them.
	 */
	public ListElement(int ID, int Num, String Name, boolean hasParent,
			boolean hasChild, int pID, String PName, int Level, boolean Expanded, int Online, int IsFavorite, int GroupId, int IsPTZ) {
		super();
		id=ID;
		num=Num;
		name=Name;
		mhasParent=hasParent;
		mhasChild=hasChild;
		parent=pID;
		parentName=PName;
		level=Level;
		expanded=Expanded;
		isOnline=Online;
		isFavorite = IsFavorite;
		groupId = GroupId;
		isPTZ = IsPTZ;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	public void setNum(int num) {
		this.num = num;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setMhasParent(boolean mhasParent) {
		this.mhasParent = mhasParent;
	}
	public void setMhasChild(boolean mhasChild) {
		this.mhasChild = mhasChild;
	}
	public void setParent(int parent) {
		this.parent = parent;
	}
	public void setParentName(String parentName) {
		this.parentName = parentName;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}
	
	public void setIsOnline(int isOnline) {
		this.isOnline = isOnline;
	}
	
	public void setIsFavorite(int isFavorite) {
		this.isFavorite = isFavorite;
	}
	
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
    
	public void setIsPTZ(int IsPTZ) {
		this.isPTZ = IsPTZ;
	}

}
