<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
    <h1>Signed in</h1>
    <p>Id: ${sessionScope.user_data.userId}</p>
    <p>Label: ${sessionScope.user_data.userLabel}</p>
    <p>Groups: ${sessionScope.user_data.groups}</p>
</body>
</html>
