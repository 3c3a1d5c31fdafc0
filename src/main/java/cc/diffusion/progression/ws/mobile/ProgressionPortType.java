package cc.diffusion.progression.ws.mobile;

import cc.diffusion.progression.ws.mobile.message.AcknowledgeRequest;
import cc.diffusion.progression.ws.mobile.message.AcknowledgeTasksRequest;
import cc.diffusion.progression.ws.mobile.message.ChangeDisponibilityRequest;
import cc.diffusion.progression.ws.mobile.message.ChangePasswordRequest;
import cc.diffusion.progression.ws.mobile.message.CreateRecordRequest;
import cc.diffusion.progression.ws.mobile.message.CreateRecordResponse;
import cc.diffusion.progression.ws.mobile.message.CreateTaskRequest;
import cc.diffusion.progression.ws.mobile.message.CreateTaskResponse;
import cc.diffusion.progression.ws.mobile.message.DeleteRecordRequest;
import cc.diffusion.progression.ws.mobile.message.EchoRequest;
import cc.diffusion.progression.ws.mobile.message.EchoResponse;
import cc.diffusion.progression.ws.mobile.message.GetFilesDataRequest;
import cc.diffusion.progression.ws.mobile.message.GetMyProfileRequest;
import cc.diffusion.progression.ws.mobile.message.GetMyProfileResponse;
import cc.diffusion.progression.ws.mobile.message.GetMyTaskRefsResponse;
import cc.diffusion.progression.ws.mobile.message.GetMyTasksCommentsRequest;
import cc.diffusion.progression.ws.mobile.message.GetMyTasksRequest;
import cc.diffusion.progression.ws.mobile.message.GetMyTasksResponse;
import cc.diffusion.progression.ws.mobile.message.GetProductPricesRequest;
import cc.diffusion.progression.ws.mobile.message.GetRecordRequest;
import cc.diffusion.progression.ws.mobile.message.GetRecordResponse;
import cc.diffusion.progression.ws.mobile.message.GetRecordsRequest;
import cc.diffusion.progression.ws.mobile.message.GetRecordsResponse;
import cc.diffusion.progression.ws.mobile.message.LoginRequest;
import cc.diffusion.progression.ws.mobile.message.LoginResponse;
import cc.diffusion.progression.ws.mobile.message.LogoutRequest;
import cc.diffusion.progression.ws.mobile.message.ProgressTaskRequest;
import cc.diffusion.progression.ws.mobile.message.ProgressTaskResponse;
import cc.diffusion.progression.ws.mobile.message.SearchProductsRequest;
import cc.diffusion.progression.ws.mobile.message.SearchRecordRefsRequest;
import cc.diffusion.progression.ws.mobile.message.SearchRecordRefsResponse;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsRequest;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsResponse;
import cc.diffusion.progression.ws.mobile.message.SendPrintRequest;
import cc.diffusion.progression.ws.mobile.message.UpdateMyLocationRequest;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordFieldRequest;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordFieldsRequest;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordRequest;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordsFieldsRequest;

/**
 * Operations of the mobile web service, called through a Hessian proxy. Every request carries
 * the credentials of the session; a refused call throws ProgressionWebServiceFault.
 */
public interface ProgressionPortType {

    LoginResponse login(LoginRequest request) throws ProgressionWebServiceFault;

    void logout(LogoutRequest request) throws ProgressionWebServiceFault;

    void changePassword(ChangePasswordRequest request) throws ProgressionWebServiceFault;

    EchoResponse echo(EchoRequest request) throws ProgressionWebServiceFault;

    GetMyProfileResponse getMyProfile(GetMyProfileRequest request) throws ProgressionWebServiceFault;

    GetRecordResponse getRecord(GetRecordRequest request) throws ProgressionWebServiceFault;

    GetRecordsResponse getRecords(GetRecordsRequest request) throws ProgressionWebServiceFault;

    SearchRecordsResponse searchRecords(SearchRecordsRequest request) throws ProgressionWebServiceFault;

    SearchRecordRefsResponse searchRecordRefs(SearchRecordRefsRequest request) throws ProgressionWebServiceFault;

    GetMyTasksResponse getMyTasks(GetMyTasksRequest request) throws ProgressionWebServiceFault;

    /**
     * Same request as getMyTasks; answers references only.
     */
    GetMyTaskRefsResponse getMyTaskRefs(GetMyTasksRequest request) throws ProgressionWebServiceFault;

    GetRecordsResponse getMyTasksComments(GetMyTasksCommentsRequest request) throws ProgressionWebServiceFault;

    GetRecordsResponse getProductPrices(GetProductPricesRequest request) throws ProgressionWebServiceFault;

    SearchRecordsResponse searchProducts(SearchProductsRequest request) throws ProgressionWebServiceFault;

    /**
     * Answers the attachments asked for with their file data.
     */
    GetRecordsResponse getFilesData(GetFilesDataRequest request) throws ProgressionWebServiceFault;

    CreateTaskResponse createTask(CreateTaskRequest request) throws ProgressionWebServiceFault;

    CreateRecordResponse createRecord(CreateRecordRequest request) throws ProgressionWebServiceFault;

    void updateRecord(UpdateRecordRequest request) throws ProgressionWebServiceFault;

    void updateRecordField(UpdateRecordFieldRequest request) throws ProgressionWebServiceFault;

    void updateRecordFields(UpdateRecordFieldsRequest request) throws ProgressionWebServiceFault;

    void updateRecordsFields(UpdateRecordsFieldsRequest request) throws ProgressionWebServiceFault;

    void deleteRecord(DeleteRecordRequest request) throws ProgressionWebServiceFault;

    void acknowledge(AcknowledgeRequest request) throws ProgressionWebServiceFault;

    void acknowledgeTasks(AcknowledgeTasksRequest request) throws ProgressionWebServiceFault;

    ProgressTaskResponse progressTask(ProgressTaskRequest request) throws ProgressionWebServiceFault;

    void sendPrint(SendPrintRequest request) throws ProgressionWebServiceFault;

    void updateMyLocation(UpdateMyLocationRequest request) throws ProgressionWebServiceFault;

    void changeDisponibility(ChangeDisponibilityRequest request) throws ProgressionWebServiceFault;
}
