/*
 * Stores product categories, register records and update records in a local SQLite file, and
 * rebuilds the category tree from that file. Each write method opens the database, wraps multi-row
 * writes in a transaction, and closes the database before returning. The static readers take a
 * database the caller has already opened and leave it open. getAllSubjects turns the flat category
 * rows into a tree of Product nodes linked through pid and attaches register records to product
 * nodes. updateSubjects writes new rows, then merges them into such a tree in memory through
 * updateSubject and resetSubjectParent. Dates are written as epoch milliseconds and read back into
 * Date objects.
 */
package com.exam.reader.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.exam.reader.module.Product;
import com.exam.reader.module.RegisterInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import lib.custom.db.DataBaseStatement;
import lib.custom.db.ResultSet;

public class UserDataBaseHelper extends SQLiteOpenHelper
{
	private static final String SQLITE_NAME = "user.sqlite";
	/**
	 * Raising this number runs onUpgrade, which is empty, so an existing file keeps its tables
	 * unchanged. onCreate runs only when the file is first created.
	 */
	private static final int SQLITE_VERSION = 1;
	
	public static final String CATEGORY_PRODUCT_TABLE = "category_subject"; // all subject just as category
	public static final String REGISTER_INFO_TABLE = "register_info";
	public static final String UPDATE_INFO_TABLE = "update_info";
	
	public UserDataBaseHelper(Context context)
	{
		super(context, SQLITE_NAME, null, SQLITE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// _id is not autoincrement here: the id comes from the Product, so INSERT OR REPLACE on a
		// known id overwrites that row. update_time holds epoch milliseconds.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CATEGORY_PRODUCT_TABLE + "(" + 
				"_id INTEGER PRIMARY KEY, " + "parent_id INTEGER, " + 
				"product_name TEXT NOT NULL, " + "product_icon TEXT, " + "product_remark TEXT, " + 
				"product_type INTEGER, " + "product_register INTEGER, " + "software_type INTEGER, " +
				"product_order INTEGER, " + "update_time TIMESTAMP)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + REGISTER_INFO_TABLE + "(" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "product_id INTEGER, " + 
				"imei TEXT, " + "card TEXT, " + 
				"create_time TIMESTAMP, " +
				"expire_time TIMESTAMP, " + "valid_time TIMESTAMP)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + UPDATE_INFO_TABLE + "(" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "product_id INTEGER, " + 
				"version FLOAT, " + "explain TEXT, " + "create_time TIMESTAMP)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	public void insertRegisterInfo(RegisterInfo newInfo)
	{
		SQLiteDatabase db = null;
		
		try
		{
			db = this.getWritableDatabase();
			StringBuilder builder = new StringBuilder();
			// No _id is bound and no other column is unique, so the REPLACE branch has nothing to
			// conflict with and each call adds a new row, even for a product and card already
			// stored.
			builder.append("INSERT OR REPLACE INTO ");
			builder.append(REGISTER_INFO_TABLE);
			builder.append("(");
			builder.append("product_id");
			builder.append(", ");
			builder.append("imei");
			builder.append(", ");
			builder.append("card");
			builder.append(", ");
			builder.append("create_time");
			builder.append(", ");
			builder.append("expire_time");
			builder.append(", ");
			builder.append("valid_time");
			builder.append(") ");
			builder.append("VALUES(?,?,?,?,?,?)");
			// A null createTime, expireTime or validTime throws before the insert runs; the
			// exception is caught and logged, and nothing is written.
			db.execSQL(builder.toString(), new Object[] {
					newInfo.productID,
					newInfo.imei,
					newInfo.card,
					newInfo.createTime.getTime(),
					newInfo.expireTime.getTime(),
					newInfo.validTime.getTime() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("插入注册信息数据出错", e.getMessage());
		}
		finally
		{
			if (db != null)
			{
				// The connection is closed after every call, so each insert reopens it through
				// getWritableDatabase.
				db.close();
			}
		}
	}
	
	public void insertRegisterInfos(ArrayList<RegisterInfo> newInfos)
	{
		SQLiteDatabase db = null;
		SQLiteStatement stat = null;
		
		String sql = "INSERT OR REPLACE INTO " + REGISTER_INFO_TABLE + 
				"(product_id, imei, card, create_time, expire_time, valid_time) values(?,?,?,?,?,?)";
		try
		{
			db = this.getWritableDatabase();
			db.beginTransaction();
			// One compiled statement is reused for every row; each pass rebinds all six
			// parameters, so no value carries over from the previous row.
			stat = db.compileStatement(sql);
			for(RegisterInfo info : newInfos)
			{
				stat.bindLong(1, info.productID);
				// SQLiteStatement.bindString throws on a null string, so a RegisterInfo with a
				// null imei or card ends in the catch block and the whole batch rolls back.
				stat.bindString(2, info.imei);
				stat.bindString(3, info.card);
				stat.bindLong(4, info.createTime.getTime());
				stat.bindLong(5, info.expireTime.getTime());
				stat.bindLong(6, info.validTime.getTime());
				// insert
				long insertID = stat.executeInsert();
				if (insertID < 0)
				{
					// failed insert: leave the transaction unmarked so it rolls back
					return;
				}
			}
			// Reached only when every row was inserted; endTransaction in the finally block
			// commits when this was called and rolls back otherwise. An empty list commits an
			// empty transaction.
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (stat != null)
			{
				stat.close();
			}
			if (db != null)
			{
				try
				{
					db.endTransaction();
					db.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 更新专题
	 * @param newSubjects 最新专题信息， oldSubjects 本地已经存在的专题信息
	 * */
	public void updateSubjects(ArrayList<Product> newSubjects, ArrayList<Product> oldSubjects)
	{
		SQLiteDatabase db = null;
		DataBaseStatement stat = null;
		
		String sql = "INSERT OR REPLACE INTO " + CATEGORY_PRODUCT_TABLE +
				"(_id, parent_id, product_name, product_icon, product_remark, " + 
				"product_type, product_register, software_type, product_order, update_time) values(?,?,?,?,?,?,?,?,?,?)";
		try
		{
			db = this.getWritableDatabase();
			db.beginTransaction();
			stat = new DataBaseStatement(db.compileStatement(sql));
			for(Product subject : newSubjects)
			{
				// Rows without a positive id or without a name are not written, but they still
				// reach the in-memory merge below.
				if(subject.id > 0 && subject.name != null)
				{
					stat.bindLong(1, subject.id);
					stat.bindLong(2, subject.pid);
					stat.bindString(3, subject.name);
					stat.bindString(4, subject.iconPath);
					stat.bindString(5, subject.remark);
					// A null type or updateTime throws here, rolling back every row written so far
					// in this call.
					stat.bindLong(6, subject.type.rawValue());
					stat.bindLong(7, subject.isRegister() ? 1 : 0);
					stat.bindLong(8, subject.softwareType);
					stat.bindLong(9, subject.order);
					stat.bindLong(10, subject.updateTime.getTime());
					// insert
					long insertID = stat.executeInsert();
					if (insertID < 0)
					{
						// failed insert: roll back and skip the in-memory update
						return;
					}
				}
			}
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (stat != null)
			{
				stat.close();
			}
			if (db != null)
			{
				try
				{
					db.endTransaction();
					db.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// This loop also runs after a thrown exception, so the in-memory tree can change while the
		// database was rolled back; only a negative insert id skips it. A null icon path or remark
		// is bound as SQL NULL.
		for(Product subject:newSubjects)
		{
			// oldSubjects is passed both as the list to search and as the root, so a moved node's
			// new parent is looked for from the top. A subject found nowhere is added as a new
			// node under its pid, or at the top level when pid is -1.
			if(!updateSubject(subject, oldSubjects, oldSubjects))
			{
				resetSubjectParent(subject, oldSubjects);
			}
		}
	}
	
	/*
	 * 更新专题信息
	 * @param rootList 顶级list，节点换父节点时在其中查找新父节点
	 * @return 指定的对象是否存在
	 * */
	public static boolean updateSubject(Product subject, ArrayList<Product> categoryList, ArrayList<Product> rootList)
	{
		// Searches depth first and copies display fields onto the matching node in place; its
		// infos and children are kept, and a new pid moves it under that parent in rootList.
		// Returns false when the id is nowhere in the tree.
		boolean find = false;
		for(Product category : categoryList)
		{
			if (category.id == subject.id)
			{
				find = true;
				// The existing node keeps its own register state, infos and childs; only these
				// display fields and, below, pid are replaced.
				category.name = subject.name;
				category.remark = subject.remark;
				category.iconPath = subject.iconPath;
				category.type = subject.type;
				category.softwareType = subject.softwareType;
				category.order = subject.order;
				category.updateTime = subject.updateTime;
				// reset parent node or position
				if (category.pid != subject.pid && subject.pid != -1)
				{
					// A new pid of -1 fails the check above, so this method never moves a node
					// back to the top level.
					category.pid = subject.pid;
					// 父节点有变化  或者父节点在list
					if (category.getParent() != null)
					{
						// The list this node is removed from can be the one the loop is walking,
						// which works only because the loop breaks right after the match.
						category.getParent().childs.remove(category);
						// 重新挂载父节点
						resetSubjectParent(category, rootList);
					}
					else if (category.pid != -1)
					{
						// 从顶级的list中移出
						categoryList.remove(category);
						resetSubjectParent(category, rootList);
					}
				}
				// Ends the loop at once: the list may have just lost this node, and another step
				// of the for-each would throw ConcurrentModificationException.
				break;
			}
			else
			{
				if (category.childs != null)
				{
					// The subtree result replaces find, so a miss in one subtree leaves find false
					// and the loop moves on to the next sibling.
					find = updateSubject(subject, category.childs, rootList);
					if (find)
					{
						break;
					}
				}
			}
		}
		return find;
	}
	
	/*
	 * 重新挂在节点
	 * */
	public static void resetSubjectParent(Product subject, ArrayList<Product> categoryList)
	{
		// pid -1 marks the top level: the node is appended to the given list without a search, and
		// its parent link is left unchanged.
		if (subject.pid != -1)
		{
			for(Product category:categoryList)
			{
				// Depth-first: each node is checked before its children. If no node has an id
				// equal to pid, the subject is linked nowhere and drops out of the tree.
				if (category.id == subject.pid)
				{
					// find the new parent
					if (category.childs == null)
					{
						// A leaf starts with childs null, so the list is created on the first
						// attach.
						category.childs = new ArrayList<Product>();
					}
					category.childs.add(subject);
					subject.setParent(category);
					break;
				}
				else
				{
					if (category.childs != null)
					{
						resetSubjectParent(subject, category.childs);
					}
				}
			}
		}
		else
		{
			categoryList.add(subject);
		}
	}
	
	public static void getHasSubjectsFromCategory(Context context, ArrayList<Product> categoryList, ArrayList<Product> hasSubjects)
	{
		if (categoryList != null)
		{
			for(Product category : categoryList)
			{
				// A PRODUCT node ends the descent, so its childs are not searched; other node
				// types are only walked into and are never added themselves.
				if (category.type == Product.Type.PRODUCT)
				{
					// first check local directory
					File localFile = new File(context.getFilesDir().getAbsolutePath() + "/" + category.id);
					if (localFile.exists() && localFile.isDirectory())
					{
						hasSubjects.add(category);
					}
					else
					{
						// then check other way
						if (category.infos != null && category.infos.size() > 0)
						{
							// 含有注册信息
							hasSubjects.add(category);
						}
					}
				}
				else if (category.childs != null)
				{
					getHasSubjectsFromCategory(context, category.childs, hasSubjects);
				}
			}
		}
	}
	
	/**
	 * Reads every category row, attaches register rows to matching PRODUCT nodes, then links the
	 * nodes by pid and returns only the top-level ones. Both cursors are closed here, but db is
	 * left open for the caller.
	 */
	public static ArrayList<Product> getAllSubjects(SQLiteDatabase db)
	{
		ArrayList<Product> allCategories = new ArrayList<Product>();
		// get all categorys
		ResultSet set = new ResultSet(db.rawQuery(
				"SELECT * FROM " + CATEGORY_PRODUCT_TABLE, null));
		
		while(set.moveToNext())
		{
			Product category = new Product();
			category.id = set.getLong(set.getColumnIndex("_id"));
			category.pid = set.getLong(set.getColumnIndex("parent_id"));
			category.order = set.getLong(set.getColumnIndex("product_order"));
			category.softwareType = set.getLong(set.getColumnIndex("software_type"));
			category.updateTime = new Date(set.getLong(set.getColumnIndex("update_time")));
			category.name = set.getString(set.getColumnIndex("product_name"));
			category.iconPath = set.getString(set.getColumnIndex("product_icon"));
			category.remark = set.getString(set.getColumnIndex("product_remark"));
			category.type = Product.Type.fromRawValue(set.getInt(set.getColumnIndex("product_type")));
			allCategories.add(category);
		}
		set.close();
		
		// get product register info @{
		set = new ResultSet(db.rawQuery(
				"SELECT * FROM " + REGISTER_INFO_TABLE, null));
		
		while(set.moveToNext())
		{
			long productID = set.getLong(set.getColumnIndex("product_id"));
			// Each register row is compared with every category, so the cost grows with register
			// rows times categories. A row whose id is unknown or not a PRODUCT is dropped.
			for (Product category : allCategories)
			{
				if (category.type == Product.Type.PRODUCT && category.id == productID)
				{
					RegisterInfo info = new RegisterInfo();
					info.id = set.getLong(set.getColumnIndex("_id"));
					info.productID = productID;
					info.imei = set.getString(set.getColumnIndex("imei"));
					info.card = set.getString(set.getColumnIndex("card"));
					info.createTime = new Date(set.getLong(set.getColumnIndex("create_time")));
					info.expireTime = new Date(set.getLong(set.getColumnIndex("expire_time")));
					info.validTime = new Date(set.getLong(set.getColumnIndex("valid_time")));
					if (category.infos == null)
					{
						category.infos = new ArrayList<RegisterInfo>();
					}
					category.infos.add(info);
				}
			}
		}
		set.close();
		// }@
		
		ArrayList<Product> categories = new ArrayList<Product>();
		for(Product category : allCategories)
		{
			// Only pid -1 marks a root here; parent_id 0 stays 0, unlike in getHasSubjects. A node
			// whose pid matches no row is neither a root nor a child and is left out. Example:
			// rows (id 1, pid -1), (2, 1), (3, 9) give [1] with 1.childs = [2], and 3 is lost.
			if (category.pid == -1)
			{
				categories.add(category);
			}
			else
			{
				for (Product parent : allCategories)
				{
					if (parent.id == category.pid)
					{
						if (parent.childs == null)
						{
							parent.childs = new ArrayList<Product>();
						}
						parent.childs.add(category);
						category.setParent(parent);
						break;
					}
				}
			}
		}
		return categories;
	}
	
	public static ArrayList<Product> getHasSubjects(Context context, SQLiteDatabase db)
	{
		// Only rows whose stored product_type is above zero are read, and the result stays a flat
		// list with no tree built.
		ArrayList<Product> allSubjects = new ArrayList<Product>();
		// get all subjects
		ResultSet set = new ResultSet(db.rawQuery(
				"SELECT * FROM " + CATEGORY_PRODUCT_TABLE + " WHERE product_type > 0", null));
		
		while(set.moveToNext())
		{
			long pid = set.getLong(set.getColumnIndex("parent_id"));
			// parent_id 0 is read as -1 so it matches the top-level marker used elsewhere.
			if (pid == 0)
			{
				pid = -1;
			}
			Product category = new Product();
			category.id = set.getLong(set.getColumnIndex("_id"));
			category.pid = pid;
			category.order = set.getLong(set.getColumnIndex("product_order"));
			category.softwareType = set.getLong(set.getColumnIndex("software_type"));
			category.updateTime = new Date(set.getLong(set.getColumnIndex("update_time")));
			category.name = set.getString(set.getColumnIndex("product_name"));
			category.iconPath = set.getString(set.getColumnIndex("product_icon"));
			category.remark = set.getString(set.getColumnIndex("product_remark"));
			category.type = Product.Type.fromRawValue(set.getInt(set.getColumnIndex("product_type")));
			allSubjects.add(category);
		}
		set.close();
		// get product register info @{
		set = new ResultSet(db.rawQuery(
				"SELECT * FROM " + REGISTER_INFO_TABLE, null));
		
		while(set.moveToNext())
		{
			long productID = set.getLong(set.getColumnIndex("product_id"));
			for (Product category : allSubjects)
			{
				// Unlike getAllSubjects, a register row attaches to any matching id, whatever its
				// type.
				if (category.id == productID)
				{
					RegisterInfo info = new RegisterInfo();
					info.id = set.getLong(set.getColumnIndex("_id"));
					info.productID = productID;
					info.imei = set.getString(set.getColumnIndex("imei"));
					info.card = set.getString(set.getColumnIndex("card"));
					info.createTime = new Date(set.getLong(set.getColumnIndex("create_time")));
					info.expireTime = new Date(set.getLong(set.getColumnIndex("expire_time")));
					info.validTime = new Date(set.getLong(set.getColumnIndex("valid_time")));
					if (category.infos == null)
					{
						category.infos = new ArrayList<RegisterInfo>();
					}
					category.infos.add(info);
				}
			}
		}
		set.close();
		// filter those has registered
		ArrayList<Product> hasSubjects = new ArrayList<Product>();
		for(Product category : allSubjects)
		{
			// The filter runs only after every register row has been attached, so each node's
			// infos are complete when isRegister() is asked.
			if (category.isRegister())
			{
				hasSubjects.add(category);
			}
		}
		return hasSubjects;
	}
}
