/*
 * Describes one PV module group by number, grid size in rows and columns, X/Y position and
 * mounting angle; its identity is the group number alone.
 */
package com.huawei.fusionhome.solarmate.entity;

public class PvGroup {
	 private int groupNo;       //组号
	 private int rowNum;        //行数
	 private int colNum;        //列数
	 private int xLocation;     //X 位置
	 private int yLocation;     //Y 位置
	 private int groupAngle;    //电池组安装角度
     @Override
     public String toString() {
         return  "groupNo:"+groupNo+";rowNum:"+rowNum+";colNum:"+colNum+";xLocation:"+xLocation+";yLocation:"+yLocation
                 +";groupAngle:"+groupAngle+"\n";
     }

     /**
      * Number and angle are fixed at construction, since only the layout fields have setters;
      * rows, columns and position start at 0.
      */
     public PvGroup(int groupNo, int groupAngle) {
         this.groupNo = groupNo;
         this.groupAngle = groupAngle;
     }

     public int getGroupNo() {
		return groupNo;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public int getRowNum() {
		return rowNum;
	}

	public void setXLocation(int xLocation) {
		this.xLocation = xLocation;
	}

	public int getXLocation() {
		return xLocation;
	}

	public void setYLocation(int yLocation) {
		this.yLocation = yLocation;
	}

	public int getYLocation() {
		return yLocation;
	}

	public void setColNum(int colNum) {
		this.colNum = colNum;
	}

	public int getColNum() {
		return colNum;
	}

	public int getGroupAngle() {
		return groupAngle;
	}

	  /**
	   * Two groups with the same number are equal whatever their size or position. Adding a second
	   * such group to a HashSet is therefore ignored, and a map keeps the first key object.
	   * hashCode returns groupNo to match.
	   */
	  @Override
	    public boolean equals(Object obj) {
	        if(obj == null){
	            return false;
	        }
	        if(!(obj instanceof PvGroup)){
	            return false;
	        } else{
	            PvGroup other = (PvGroup) obj;
	            if (this.groupNo == other.groupNo){
	                return true;
	            }
	        }
	        return false;
	    }

	 @Override
	    public int hashCode() {
	        int hash = groupNo;
	        return hash;
	    }
}
