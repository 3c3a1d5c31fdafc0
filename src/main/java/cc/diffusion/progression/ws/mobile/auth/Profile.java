package cc.diffusion.progression.ws.mobile.auth;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.conf.EntryPoint;
import cc.diffusion.progression.ws.mobile.conf.MobileConf;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * What the server tells the signed-in user about himself: company, human resource, role,
 * language, mobile configuration and menu entry points.
 */
public class Profile extends Record {
    protected Cie cie;
    protected HumanResource humanResource;
    protected String language;
    protected MobileConf mobileConf;
    protected Role role;
    protected RecordRef userRef;
    protected List<EntryPoint> entryPoints;

    @Override
    public RecordType getRecordType() {
        return RecordType.PROFILE;
    }

    public Cie getCie() {
        return cie;
    }

    public void setCie(Cie cie) {
        this.cie = cie;
    }

    public HumanResource getHumanResource() {
        return humanResource;
    }

    public void setHumanResource(HumanResource humanResource) {
        this.humanResource = humanResource;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public MobileConf getMobileConf() {
        return mobileConf;
    }

    public void setMobileConf(MobileConf mobileConf) {
        this.mobileConf = mobileConf;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public RecordRef getUserRef() {
        return userRef;
    }

    public void setUserRef(RecordRef userRef) {
        this.userRef = userRef;
    }

    /**
     * Copy of the entry points ordered by their index; empty when the profile has none.
     */
    public List<EntryPoint> getEntryPointsSorted() {
        List<EntryPoint> sorted = new ArrayList<EntryPoint>();
        if (entryPoints != null) {
            sorted.addAll(entryPoints);
        }
        Collections.sort(sorted, new Comparator<EntryPoint>() {
            @Override
            public int compare(EntryPoint lhs, EntryPoint rhs) {
                return Integer.compare(lhs.getIndex(), rhs.getIndex());
            }
        });
        return sorted;
    }
}
