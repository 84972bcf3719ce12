/*
 * Serves service requests as JSON under /sr. The list and count endpoints turn query parameters
 * into a QuerySpec and pass its filters, ordering, limit and offset to a ServiceRequestDAO on a
 * newly opened JDBI handle. The single-request endpoints go through loadServiceRequest, which
 * turns the stored DTO into a ServiceRequest through the factory registry and stamps it with the
 * caller's UserId header. Posting an action may first apply form input, then executes the action;
 * card actions are kept in the HTTP session so that a later GET on the same path can poll their
 * status. Creation validates a posted template, inserts it and answers 201 with its location.
 */
package org.obleria.pkiapi;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkicard.ServiceRequestCardAction;
import org.obleria.pkidb.dao.FilteredQueryException;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestCreationValidator;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryRegistry;
import org.obleria.pkidm.servicerequest.ServiceRequestForm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/sr")
public class ServiceRequestResource {

    private final Logger logger = LoggerFactory.getLogger(ServiceRequestResource.class);

    /**
     * Returns every matching request as a JSON array, which is empty when nothing matches. Filters
     * the DAO rejects give a 400 with no body.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getServiceRequestList(@Context UriInfo info) {
        logger.debug("GET /sr");

        MultivaluedMap<String, String> params = info.getQueryParameters();
        QuerySpec qs = new QuerySpec(params);

        Jdbi jdbi = PKIDMContext.getJDBI();
        List<ServiceRequestDTO> list;
        // The handle closes when this block ends, but the DTOs are already loaded, so mapping them
        // to responses afterwards needs no open connection.
        try (Handle handle = jdbi.open()) {
            ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
            try {
                list = dao.getServiceRequests(qs.getFilters(), qs.getOrderBy(), qs.getLimit(), qs.getOffset());
            } catch (FilteredQueryException e) {
                // The stack trace goes to standard error, not to the logger, and the client gets
                // only the bare status.
                e.printStackTrace();
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        }

        List<ServiceRequestResponse> rsp = new ArrayList<>(list.size());
        for (ServiceRequestDTO dto : list) {
            rsp.add(new ServiceRequestResponse(dto));
        }
        return Response.ok(rsp).build();
    }

    /**
     * Same as the plain list, but scoped by the UserId header; a missing header arrives as null
     * and is passed to the DAO unchanged.
     */
    @GET
    @Path("/involved")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getInvolvedServiceRequestList(@Context UriInfo info, @HeaderParam("UserId") Long userId) {
        logger.debug("GET /sr/involved");

        MultivaluedMap<String, String> params = info.getQueryParameters();
        QuerySpec qs = new QuerySpec(params);

        Jdbi jdbi = PKIDMContext.getJDBI();
        List<ServiceRequestDTO> list;
        try (Handle handle = jdbi.open()) {
            ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
            try {
                list = dao.getInvolvedServiceRequests(userId, qs.getFilters(), qs.getOrderBy(), qs.getLimit(), qs.getOffset());
            } catch (FilteredQueryException e) {
                e.printStackTrace();
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        }

        List<ServiceRequestResponse> rsp = new ArrayList<>(list.size());
        for (ServiceRequestDTO dto : list) {
            rsp.add(new ServiceRequestResponse(dto));
        }
        return Response.ok(rsp).build();
    }

    /**
     * Only the filters reach the DAO, so ordering, limit and offset in the query are ignored and
     * the count covers all matching rows regardless of paging. The body is a bare number.
     */
    @GET
    @Path("/count")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getServiceRequestCount(@Context UriInfo info) {
        logger.debug("GET /sr/count");

        MultivaluedMap<String, String> params = info.getQueryParameters();
        QuerySpec qs = new QuerySpec(params);

        Jdbi jdbi = PKIDMContext.getJDBI();
        try (Handle handle = jdbi.open()) {
            ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
            try {
                Long count = dao.getServiceRequestCount(qs.getFilters());
                // Returning from inside the try-with-resources still closes the handle before the
                // response is sent.
                return Response.ok(count).build();
            } catch (FilteredQueryException e) {
                e.printStackTrace();
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        }
    }

    /**
     * Counts only the requests tied to the UserId header, using the same filters as the involved
     * list.
     */
    @GET
    @Path("/involved/count")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getInvolvedServiceRequestCount(@Context UriInfo info, @HeaderParam("UserId") Long userId) {
        logger.debug("GET /sr/involved/count");

        MultivaluedMap<String, String> params = info.getQueryParameters();
        QuerySpec qs = new QuerySpec(params);

        Jdbi jdbi = PKIDMContext.getJDBI();
        try (Handle handle = jdbi.open()) {
            ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
            try {
                Long count = dao.getInvolvedServiceRequestCount(userId, qs.getFilters());
                return Response.ok(count).build();
            } catch (FilteredQueryException e) {
                e.printStackTrace();
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        }
    }

    /**
     * A missing row becomes a 404 and a request type the registry cannot handle becomes a 400,
     * both thrown from loadServiceRequest.
     */
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getServiceRequest(@PathParam("id") Long id, @HeaderParam("UserId") Long userId) {
        logger.debug("GET /sr/" + id);

        ServiceRequest sr = loadServiceRequest(id, userId);
        ServiceRequestResponse rsp = new ServiceRequestResponse(sr);
        return Response.ok(rsp).build();
    }

    @GET
    @Path("/{id}/form")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getServiceRequestForm(@PathParam("id") Long id, @HeaderParam("UserId") Long userId) {
        logger.debug("GET /sr/" + id + "/form");

        ServiceRequest sr = loadServiceRequest(id, userId);
        // Only requests that implement ServiceRequestForm have a form to show, so any other type
        // is answered with 400 rather than a response without one.
        if (!(sr instanceof ServiceRequestForm)) {
            logger.error("Forms not supported by service request");
            throw new BadRequestException();
        }

        // The subclass adds the form sections, the supported action names and the action info text
        // on top of the basic response.
        ServiceRequestResponse rsp = new ServiceRequestResponseWithForm(sr);
        return Response.ok(rsp).build();
    }

    /**
     * Action failures such as an unknown action or bad input are still answered with 200, and the
     * failure is carried as FAILED in the result body. Only a missing or unsupported request
     * produces an error status.
     */
    @POST
    @Path("/{id}/action")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response postAction(@Context HttpServletRequest req, @PathParam("id") Long id, @HeaderParam("UserId") Long userId, JSONAction action) {
        logger.debug("POST /sr/" + id + "/action");

        ServiceRequest sr = loadServiceRequest(id, userId);

        ServiceRequestAction sra = sr.getActionFor(action);
        // A null action means the request does not offer this action in its current state.
        if (sra == null) {
            if (action.action.equals("action.save")) {
                // an unsupported save action is reported as completed
                JSONActionResult rsp = new FormProcessingResult(ServiceRequestActionStates.COMPLETED, "Save action ignored", sr);
                return Response.ok(rsp).build();
            }

            // action not supported
            logger.error("Action " + action.action + " not supported for service request");
            JSONActionResult rsp = new FormProcessingResult(ServiceRequestActionStates.FAILED, "Action " + action.action + " is not supported or currently not possible", sr);
            return Response.ok(rsp).build();
        }

        // Form input is applied only when arguments are present; with null or empty args the
        // action runs directly against the stored state.
        if ((sr instanceof ServiceRequestForm) && (action.args != null) && !action.args.isEmpty()) {
            ServiceRequestForm srf = (ServiceRequestForm) sr;
            // A false result means the submitted fields failed validation, so the action is not
            // run.
            if (!srf.processForm(action)) {
                JSONActionResult rsp = new FormProcessingResult(ServiceRequestActionStates.FAILED, "Input field validation", sr);
                return Response.ok(rsp).build();
            }

            // re-lookup action after form update
            sra = sr.getActionFor(action);
            // The form update can change which actions the request offers, so the action found
            // before the update is replaced, and a null here stops execution.
            if (sra == null) {
                logger.error("Action " + action.action + " is no longer supported after form update");
                JSONActionResult rsp = new FormProcessingResult(ServiceRequestActionStates.FAILED, "Action " + action.action + " is no longer supported after form update", sr);
                return Response.ok(rsp).build();
            }
        }

        // getSession() creates a session if none exists. For ID 42 the key is
        // "ServiceRequestCardAction42", and a later action on the same request in the same session
        // overwrites it.
        if (sra instanceof ServiceRequestCardAction) {
            // keep card action in the HTTP session for later status queries on this service request
            HttpSession session = req.getSession();
            session.setAttribute("ServiceRequestCardAction" + id, sra);
        }
        // The action's own execute result becomes the 200 response body.
        return Response.ok(sra.execute()).build();
    }

    /**
     * Polls the status of the card action that postAction stored for this ID in the caller's
     * session. This path never creates a session.
     */
    @GET
    @Path("/{id}/action")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAction(@Context HttpServletRequest req, @PathParam("id") Long id) {
        logger.debug("GET /sr/" + id + "/action");

        // load action from HTTP session
        HttpSession session = req.getSession(false);
        if (session == null) {
            logger.error("No active session for service request " + id);
            throw new NotFoundException();
        }

        ServiceRequestAction sra = (ServiceRequestAction) session.getAttribute("ServiceRequestCardAction" + id);
        // Only card actions expose a status, so anything else stored under the key is also treated
        // as absent and gives a 404.
        if ((sra == null) || !(sra instanceof ServiceRequestCardAction)) {
            logger.error("No active action for service request " + id);
            throw new NotFoundException();
        }
        ServiceRequestCardAction srca = (ServiceRequestCardAction) sra;

        return Response.ok(srca.getStatus()).build();
    }

    /**
     * Every rejection before the insert returns 400 with a FAILED JSONActionResult whose detail
     * names the reason.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response postCreate(@Context UriInfo uriInfo, @HeaderParam("UserId") Long userId, ServiceRequestTemplate template) {
        logger.debug("POST /sr");

        // One DTO drives the whole call: it is used for the registry lookup, backs the validated
        // ServiceRequest, is inserted, and supplies the new ID.
        ServiceRequestDTO dto = template.asDTO();

        // check validity
        ServiceRequestFactoryRegistry reg = PKIDMContext.getServiceRequestFactoryRegistry();
        if (!reg.isSupported(dto)) {
            String detail = "Service request " + dto.getProcess() + " not support by API";
            logger.error(detail);
            return Response.status(Response.Status.BAD_REQUEST).entity(new JSONActionResult(ServiceRequestActionStates.FAILED, detail)).build();
        }
        ServiceRequest sr = reg.getByDTO(dto);

        // check that generic creation is supported and allowed
        if (!(sr instanceof ServiceRequestCreationValidator)) {
            String detail = "Service request " + dto.getProcess() + " does not support generic generation API";
            logger.error(detail);
            return Response.status(Response.Status.BAD_REQUEST).entity(new JSONActionResult(ServiceRequestActionStates.FAILED, detail)).build();
        }
        // The user ID is set before validation, so validateCreation can take the requesting user
        // into account.
        if (userId != null) {
            // set ID of the requesting user
            sr.setUserId(userId);
        }
        ServiceRequestCreationValidator srv = (ServiceRequestCreationValidator) sr;
        if (!srv.validateCreation()) {
            // When the DTO's state holds text after a failed validation, that text is returned as
            // the reason; otherwise a generic denial message is used.
            String detail = dto.getState();
            if (detail == null) {
                detail = "Service request " + dto.getProcess() + " validator denied creation";
            }
            logger.error(detail);
            return Response.status(Response.Status.BAD_REQUEST).entity(new JSONActionResult(ServiceRequestActionStates.FAILED, detail)).build();
        }

        Jdbi jdbi = PKIDMContext.getJDBI();
        try (Handle handle = jdbi.open()) {
            ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
            // The location header and result body read the ID from the DTO after this insert, so
            // the ID must be on the DTO by the time create returns.
            dao.create(dto);
        }

        // Appends the new ID to the request's own path: a POST to a path ending in /sr that
        // creates ID 17 yields a location ending in /sr/17.
        URI uri = uriInfo.getAbsolutePathBuilder().path(Long.toString(dto.getId())).build();

        return Response.created(uri).entity(new ServiceRequestCreationResult(ServiceRequestActionStates.COMPLETED, "Service request created", dto.getId())).build();
    }

    /**
     * Loads the DTO, checks that the registry supports its type and builds the matching
     * ServiceRequest. NotFoundException and BadRequestException become 404 and 400 responses. The
     * handle is closed before returning, and a null userId leaves the request's user unset.
     */
    private ServiceRequest loadServiceRequest(Long id, Long userId) {
        Jdbi jdbi = PKIDMContext.getJDBI();
        try (Handle handle = jdbi.open()) {
            ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);

            ServiceRequestDTO dto = dao.getServiceRequest(id);
            if (dto == null) {
                logger.error("Service request " + id + " not found");
                throw new NotFoundException();
            }
            ServiceRequestFactoryRegistry reg = PKIDMContext.getServiceRequestFactoryRegistry();
            if (!reg.isSupported(dto)) {
                logger.error("Service request " + id + " not support by API");
                throw new BadRequestException();
            }
            ServiceRequest sr = reg.getByDTO(dto);
            if (userId != null) {
                // set ID of the requesting user
                sr.setUserId(userId);
            }
            return sr;
        }
    }
}
