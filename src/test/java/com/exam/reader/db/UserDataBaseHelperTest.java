/*
 * Tests UserDataBaseHelper on Robolectric's SQLite. Subjects stored through updateSubjects are
 * read back by getAllSubjects as a tree of categories and products with their registrations. A
 * later update that changes a subject's parent moves it both in the database and in the in-memory
 * tree passed to updateSubjects. getHasSubjectsFromCategory collects the products that have a data
 * folder or a registration.
 */
package com.exam.reader.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.database.sqlite.SQLiteDatabase;

import com.exam.reader.module.Product;
import com.exam.reader.module.RegisterInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDataBaseHelperTest {
    private final UserDataBaseHelper helper = new UserDataBaseHelper(RuntimeEnvironment.getApplication());

    /**
     * The JSON is lenient, with unquoted keys and single quotes, which org.json accepts. Keys left
     * out take Product's defaults.
     */
    private static Product product(String json) throws Exception {
        return new Product(new JSONObject(json));
    }

    /**
     * getAllSubjects works on an already open database, so this helper opens a readable one and
     * closes it after reading.
     */
    private ArrayList<Product> load() {
        SQLiteDatabase db = helper.getReadableDatabase();
        ArrayList<Product> tree = UserDataBaseHelper.getAllSubjects(db);
        db.close();
        return tree;
    }

    /**
     * The fixed times 1000 to 2000 ms only fill the record; these tests check which subject a
     * registration attaches to, not whether it is valid.
     */
    private static RegisterInfo registration(long productId) {
        RegisterInfo info = new RegisterInfo();
        info.productID = productId;
        info.imei = "imei";
        info.card = "card";
        info.createTime = info.validTime = new Date(1000);
        info.expireTime = new Date(2000);
        return info;
    }

    @Test
    public void catalogueWithoutIconsOrRemarksIsStoredAndReadBackAsATree() throws Exception {
        // memory is the in-memory tree that updateSubjects keeps in step. After the call it has 1
        // root, so the orphan, whose parent 7 does not exist, shows up as a root in neither tree.
        ArrayList<Product> memory = new ArrayList<>();
        helper.updateSubjects(new ArrayList<>(Arrays.asList(
                product("{subject_id:1, subject_name:'会计类'}"),
                product("{subject_id:12, subject_pid:1, subject_no:2, subject_name:'B', subject_type:1, icon:'b'}"),
                product("{subject_id:11, subject_pid:1, subject_no:1, subject_name:'A', subject_type:1, subject_remark:'r'}"),
                product("{subject_id:99, subject_pid:7, subject_name:'orphan', subject_type:1}"))), memory);
        // One registration is for product 11 and one for category 1. Only the product gets it: the
        // category's infos stays null while A's holds 1.
        helper.insertRegisterInfos(new ArrayList<>(Arrays.asList(registration(11), registration(1))));

        // Expected: one root category with no icon, of type CATEGORY because it has no
        // subject_type. Its children are A then B, ordered by subject_no even though B was passed
        // first. A keeps its remark, and B's parent is the category object itself.
        ArrayList<Product> tree = load();
        assertEquals(1, tree.size());
        Product category = tree.get(0);
        assertNull(category.iconPath);
        assertEquals(Product.Type.CATEGORY, category.type);
        assertNull(category.infos);
        assertEquals(2, category.childs.size());
        assertEquals("A", category.childs.get(0).name);
        assertEquals("r", category.childs.get(0).remark);
        assertEquals(1, category.childs.get(0).infos.size());
        assertSame(category, category.childs.get(1).getParent());
        assertEquals(1, memory.size());
    }

    @Test
    public void updatedSubjectIsStoredUnderItsNewParent() throws Exception {
        // Starts empty and is filled by the first updateSubjects call, then updated by the later
        // ones.
        ArrayList<Product> tree = new ArrayList<>();
        helper.updateSubjects(new ArrayList<>(Arrays.asList(product("{subject_id:1, subject_name:'X'}"),
                product("{subject_id:2, subject_name:'Y'}"),
                product("{subject_id:11, subject_pid:1, subject_name:'A', subject_type:1}"))), tree);
        // Subject 11 comes back with parent 2 and a new name. It leaves X and sits under Y as A2
        // in both the stored and the in-memory tree. X is left with childs null, not an empty
        // list.
        helper.updateSubjects(new ArrayList<>(Arrays.asList(product("{subject_id:11, subject_pid:2, subject_name:'A2', subject_type:1}"))), tree);

        ArrayList<Product> stored = load();
        assertNull(stored.get(0).childs);
        assertEquals("A2", stored.get(1).childs.get(0).name);
        assertEquals("A2", tree.get(1).childs.get(0).name);

        // Moving category 1 under 2 takes it out of the roots, leaving only Y. X becomes Y's
        // second child after A2, and its parent is set to Y.
        helper.updateSubjects(new ArrayList<>(Arrays.asList(product("{subject_id:1, subject_pid:2, subject_name:'X'}"))), tree);
        assertEquals(1, tree.size());
        assertEquals("X", tree.get(0).childs.get(1).name);
        assertSame(tree.get(0), tree.get(0).childs.get(1).getParent());
    }

    @Test
    public void ownedSubjectsHaveDataOrARegistration() throws Exception {
        // The product with a folder named by its id in the files dir counts as owned. So does the
        // one with a registration, even though that registration expired at 2000 ms. The one with
        // only a plain file of that name does not. owned keeps the category's child order.
        Product category = product("{subject_id:1, subject_name:'X'}");
        Product withData = product("{subject_id:11, subject_name:'data', subject_type:1}");
        Product registered = product("{subject_id:12, subject_name:'registered', subject_type:1}");
        Product none = product("{subject_id:13, subject_name:'none', subject_type:1}");
        category.addChild(withData);
        category.addChild(registered);
        category.addChild(none);
        registered.infos = new ArrayList<>(Arrays.asList(registration(12)));
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "11").mkdirs();
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "13").createNewFile();

        ArrayList<Product> owned = new ArrayList<>();
        UserDataBaseHelper.getHasSubjectsFromCategory(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(category)), owned);
        assertEquals(Arrays.asList(withData, registered), owned);
    }
}
